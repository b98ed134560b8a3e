/*
 * Requests periodic fused location updates and, as a WorkManager worker, turns each delivered
 * coordinate pair into a saved location record. register sends updates to
 * LocationUpdateBroadcastReceiver through a broadcast PendingIntent. The receiver then enqueues
 * this worker with the coordinates as input data. doWork rebuilds a Location from that data, and
 * updateLocation looks it up synchronously, saves it and queues widget and push-subscription
 * refreshes.
 */
package com.jaldavia.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.toolbox.RequestFuture
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.jaldavia.app.api.LocationByLatLonSearchRequest
import com.jaldavia.app.appwidget.SplashWidgetUpdateService
import com.jaldavia.app.appwidget.WidgetUpdateJobService
import com.jaldavia.app.fcm.PushNotificationsService
import com.jaldavia.app.util.LocationUtil
import com.jaldavia.app.volley.GlobalRequestQueue
import nl.elteren.Permission

class LocationUpdateService(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Looks up the location for the given coordinates and saves it.
     */
    private fun updateLocation(location: Location) {
        // The future serves as both success and error listener; future.get() then blocks this
        // worker thread until Volley answers.
        val future = RequestFuture.newFuture<JaldaViaLocation>()
        GlobalRequestQueue.getInstance().add(LocationByLatLonSearchRequest(location, future, future))

        val locationUtil = LocationUtil(applicationContext)

        // Any failure, such as a request error surfacing from get(), is swallowed: nothing is
        // saved and no follow-up work is queued.
        try {
            val jaldaViaLocation = future.get()
            // Keep the exact coordinates of the location update
            jaldaViaLocation.latitude = location.latitude
            jaldaViaLocation.longitude = location.longitude
            locationUtil.saveLocation(jaldaViaLocation)
            // Widgets are refreshed for every saved location, whether or not a fixed location is
            // in use.
            WidgetUpdateJobService.enqueueIfWidgetsExist(applicationContext)
            // Push subscriptions and the splash widget follow the device location only when no
            // fixed location is set.
            if (!locationUtil.isUsingFixedLocation) {
                PushNotificationsService.enqueueSubscriptionUpdate(applicationContext)
                SplashWidgetUpdateService.enqueueUpdate(applicationContext)
            }
        } catch (e: Exception) {
        }
    }

    override fun doWork(): ListenableWorker.Result {
        val location = Location("").apply {
            // Missing keys fall back to 0.0 for either coordinate.
            latitude = inputData.getDouble("latitude", 0.0)
            longitude = inputData.getDouble("longitude", 0.0)
        }
        updateLocation(location)
        // Success is reported even when the lookup failed, so WorkManager does not retry this
        // work.
        return ListenableWorker.Result.success()
    }

    companion object {

        /**
         * Register the receiver that listens to location updates.
         */
        @SuppressLint("MissingPermission")
        fun register(context: Context): Boolean {
            // Without fine location permission nothing is requested and the caller gets false.
            if (!Permission.Companion.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return false
            }
            // Updates come at most once per second, nominally once per hour (3,600,000 ms), and
            // only after the device has moved at least 500 metres.
            val locationRequest = LocationRequest().apply {
                setFastestInterval(1000L)
                smallestDisplacement = 500f
                setInterval(3600000L)
                setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            }
            val locationUpdatePendingIntent = Intent(context, LocationUpdateBroadcastReceiver::class.java).run {
                action = LocationUpdateBroadcastReceiver.ACTION_LOCATION_UPDATE

                // FLAG_CANCEL_CURRENT cancels any matching PendingIntent with request code 0
                // before creating a new one, so repeated register calls leave only the newest
                // intent live.
                PendingIntent.getBroadcast(context, 0, this, PendingIntent.FLAG_CANCEL_CURRENT)
            }
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, locationUpdatePendingIntent)
            return true
        }
    }
}
