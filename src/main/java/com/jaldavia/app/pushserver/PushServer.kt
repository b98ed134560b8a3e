/*
 * Keeps the app's favourite locations and its flash and splash alert lists in step with a push
 * server. sync either pushes the local favourites up when FavoritesUtil reports them dirty and
 * then runs itself again, or pulls the server's saved locations and per-topic subscriptions down
 * and rewrites the local lists that differ. Each server call queues a Volley request with one
 * RequestFuture as both listeners and wraps that future in an Observable that blocks on a new
 * thread. Results from the topic subscription and all errors are only logged through Timber.
 */
package com.jaldavia.app.pushserver

import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.jaldavia.app.api.pushserver.SaveLocations
import com.jaldavia.app.api.pushserver.SubscribeToTopic
import com.jaldavia.app.api.pushserver.getSavedLocations
import com.jaldavia.app.api.pushserver.getTopics
import com.jaldavia.app.api.pushserver.getTopicsForUser
import com.jaldavia.app.location.JaldaViaLocation
import com.jaldavia.app.model.PushServerLocation
import com.jaldavia.app.model.Topic
import com.jaldavia.app.util.FavoritesUtil
import com.jaldavia.app.volley.GlobalRequestQueue

import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * The fetches hand their Volley errors to their futures, so a failed request ends its Observable
 * with an error; the topic subscription sends its errors to this object, where they are logged.
 */
object PushServer : Response.ErrorListener {
    /**
     * Called by applyLocationChanges only after the local "my_locations" list has actually been
     * replaced.
     */
    interface OnChangedListener {
        fun onChanged()
    }

    /**
     * The request is queued as soon as this is called, not when someone subscribes. it.get()
     * blocks until Volley delivers a result or an error, and a failed request surfaces as an
     * exception thrown from map.
     */
    private fun fetchSavedLocations(): Observable<Array<PushServerLocation>> {
        val future = RequestFuture.newFuture<Array<PushServerLocation>>()
        GlobalRequestQueue.getQueue().add(getSavedLocations(future, future))
        return Observable.just(future)
                .subscribeOn(Schedulers.newThread())
                .map { it.get() }
    }

    /**
     * Uses the same blocking-future pattern as fetchSavedLocations; the server's reply is the
     * location list it now holds, and that reply is what feeds the topic subscription step.
     */
    private fun saveLocations(locationIds: List<String>): Observable<Array<PushServerLocation>> {
        val future = RequestFuture.newFuture<Array<PushServerLocation>>()
        GlobalRequestQueue.getQueue().add(SaveLocations(locationIds, future, future))
        return Observable.just(future)
                .subscribeOn(Schedulers.newThread())
                .map { it.get() }
    }

    private fun subscribeToTopics(topics: Array<Topic>,
                                  savedLocations: Array<PushServerLocation>,
                                  flashLocations: List<String>,
                                  splashLocations: List<String>) {
        val subscribeItems = ArrayList<SubscribeToTopic.Item>(topics.size)
        for (topic in topics) {
            // Each topic keeps only the saved geoIds that also appear in the matching local list,
            // in server order. For example, with saved [A, B, C] and flash favourites [C, A], the
            // flash item gets [A, C].
            val wantedLocations = savedLocations.map { it.geoId }
            // Topics other than "flash" and "splash" are still sent, but with an empty id list.
            val ids = when (topic.name) {
                "flash" -> wantedLocations.filter { it in flashLocations }
                "splash" -> wantedLocations.filter { it in splashLocations }
                else -> emptyList()
            }
            subscribeItems.add(SubscribeToTopic.Item(topic.id, topic.name, ids))
        }
        // One request carries every topic; on success each returned item is only logged, and
        // failures go to onErrorResponse.
        val request = SubscribeToTopic(subscribeItems, { result ->
            for (item in result) {
                Timber.d(item.toString())
            }
        }, this)
        GlobalRequestQueue.getQueue().add(request)
    }

    /**
     * If fetchTopics fails, the error is only logged, the dirty flag stays set and action is not
     * called.
     */
    private fun subscribeWithLocalPreferences(context: Context, savedLocations: Array<PushServerLocation>, action: Action0) {
        val favoritesSplash = FavoritesUtil(context, FavoritesUtil.SPLASH_ALARM)
        val splashLocations = favoritesSplash.locations.map { it.id }

        val favoritesFlash = FavoritesUtil(context, FavoritesUtil.FLASH_ALARM)
        val flashLocations = favoritesFlash.locations.map { it.id }
        fetchTopics().subscribe(
                Action1 { subscribeToTopics(it, savedLocations, flashLocations, splashLocations) },
                Action1 { e -> Timber.e(e) },
                Action0 {
                    // The flag is cleared before action runs because sync passes itself as action
                    // and checks isDirty again. If the flag were still set, sync would push again
                    // instead of pulling.
                    FavoritesUtil.clearDirty()
                    action.call()
                }
        )
    }

    private fun locationsChanged(locations: Array<PushServerLocation>, favoritesUtil: FavoritesUtil): Boolean {
        val geoIds = locations.map { it.geoId }
        val localFavoriteIds = favoritesUtil.locations.map { it.id }
        // List equality is order-sensitive, so the same ids in a different order count as a
        // change. For example, [A, B] against [B, A] gives true.
        return geoIds != localFavoriteIds
    }

    private fun applyLocationChanges(locations: Array<PushServerLocation>, context: Context, listener: OnChangedListener) {
        val favoritesUtil = FavoritesUtil(context, "my_locations", true)
        if (!locationsChanged(locations, favoritesUtil)) {
            return
        }

        // Clear local favorites
        favoritesUtil.clearAll()
        for (location in locations) {
            // The list is rebuilt in server order, so the next locationsChanged call on unchanged
            // data returns false.
            favoritesUtil.saveLocation(JaldaViaLocation(location.geoId, location.cityName, location.latitude, location.longitude, location.countryCode, null), false)
        }

        // The listener is not called when the lists already matched, because of the early return
        // above.
        listener.onChanged()
    }

    private fun updateLocalSubscribedTopicsForUser(context: Context, locations: Array<PushServerLocation>) {
        // For each of flash and splash, the local alarm list is replaced when its ids differ from
        // the server's, using the same order-sensitive comparison as locationsChanged. Other topic
        // names are skipped.
        fetchTopicsForUser().subscribe(
                Action1 { topics ->
                    for (topic in topics) {
                        val favoritesUtil: FavoritesUtil
                        if (topic.name == "flash") {
                            favoritesUtil = FavoritesUtil(context, FavoritesUtil.FLASH_ALARM, true)
                        } else if (topic.name == "splash") {
                            favoritesUtil = FavoritesUtil(context, FavoritesUtil.SPLASH_ALARM, true)
                        } else {
                            continue
                        }
                        if (topic.location.map { it.geoId } != favoritesUtil.locations.map { it.id }) {
                            favoritesUtil.clearAll()
                            for (location in topic.location) {
                                favoritesUtil.saveLocation(JaldaViaLocation(location.geoId, location.cityName, location.latitude, location.longitude, location.countryCode, null), false)
                            }
                        }
                    }
                },
                Action1 { e -> Timber.e(e) }
        )
    }

    /**
     * The request is queued on call, and the returned Observable blocks a new thread until Volley
     * answers.
     */
    fun fetchTopics(): Observable<Array<Topic>> {
        val future = RequestFuture.newFuture<Array<Topic>>()
        GlobalRequestQueue.getQueue().add(getTopics(future, future))
        return Observable.just(future)
                .subscribeOn(Schedulers.newThread())
                .map { it.get() }
    }

    fun fetchTopicsForUser(): Observable<Array<SubscribeToTopic.ResponseItem>> {
        val future = RequestFuture.newFuture<Array<SubscribeToTopic.ResponseItem>>()
        GlobalRequestQueue.getQueue().add(getTopicsForUser(future, future))
        return Observable.just(future)
                .subscribeOn(Schedulers.newThread())
                .map { it.get() }
    }

    /**
     * When the local lists are dirty, sync pushes them first and then reruns itself, which takes
     * the pull branch once the flag is cleared. Otherwise it pulls the server state and applies it
     * locally.
     */
    fun sync(context: Context, changedListener: OnChangedListener) {
        if (FavoritesUtil.isDirty()) {
            updatePushServerWithLocalPreferences(context, Action0 { sync(context, changedListener) })
        } else {
            fetchSavedLocations().subscribe(Action1 { locations ->
                if (locations != null) {
                    applyLocationChanges(locations, context, changedListener)
                    updateLocalSubscribedTopicsForUser(context, locations)
                }
            }, Action1 { e -> Timber.e(e) })
        }
    }

    /**
     * In this code only the SubscribeToTopic request is built with this object as its error
     * listener.
     */
    override fun onErrorResponse(error: VolleyError?) {
        Timber.e(error)
    }

    @JvmOverloads
    fun updatePushServerWithLocalPreferences(context: Context, onCompleted: Action0 = Action0 {}) {
        val favorites = FavoritesUtil(context, "my_locations")
        // The ids are sent in the order FavoritesUtil stores them. If saveLocations fails, the
        // error is only logged and onCompleted never runs.
        val ids = favorites.locations.map { it.id }

        saveLocations(ids).subscribe(
                Action1 { savedLocations ->
                    subscribeWithLocalPreferences(context, savedLocations, onCompleted)
                },
                Action1 { e -> Timber.e(e) }
        )
    }
}
