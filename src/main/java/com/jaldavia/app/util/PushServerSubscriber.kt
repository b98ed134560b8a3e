package com.jaldavia.app.util

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import com.android.volley.Response
import com.android.volley.VolleyError
import com.jaldavia.app.api.GenerateGUIDForAlertsRequest
import com.jaldavia.app.api.pushserver.SubscribeToAlertService
import com.jaldavia.app.fcm.FCMMessagingService
import com.jaldavia.app.model.Guid
import com.jaldavia.app.model.ServiceSubscription
import com.jaldavia.app.pushserver.PushServer
import com.jaldavia.app.volley.GlobalRequestQueue
import timber.log.Timber
import java.util.Locale

object PushServerSubscriber {

    /**
     * Empty until the server responds, and only changed by the response listeners.
     */
    var serviceId = ""
        private set
    var guid = ""
        private set

    /**
     * Joins the alerts service with the stored (backed-up) guid and service id: a new account
     * first, then the service; with both known, PushServer syncs the favourites.
     */
    fun subscribe(context: Context, listener: PushServer.OnChangedListener) {
        val prefs = context.getSharedPreferences(BackupAgent.prefsName, Context.MODE_PRIVATE)
        guid = prefs.getString("guid", "")!!
        serviceId = prefs.getString("service_id", "")!!
        when {
            guid.isEmpty() -> GlobalRequestQueue.getInstance().add(GenerateGUIDForAlertsRequest(
                    Locale.getDefault().language, GuidResponseListener(prefs, context), GuidErrorListener()))
            serviceId.isEmpty() -> subscribeToService(context)
            else -> PushServer.sync(context, listener)
        }
    }

    /**
     * Retries every second with no limit until a token is stored. Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one.
     */
    private fun subscribeToService(context: Context) {
        val token = FCMMessagingService.getStoredToken(context)

        // On the odd occasion the GCM token has not come yet, we are already trying to send it
        if (token == null) {
            Handler().postDelayed({
                Timber.d("GCM Token not yet available, can happen. retry in 1 sec")
                subscribeToService(context)
            }, 1000)

            return
        }

        Timber.d("service FCM token : %s", token)

        // For example, "BRAND, MODEL" as reported by the device.
        val name = Build.BRAND + ", " + Build.MODEL

        val osVersion = Build.VERSION.RELEASE
        val mobileType = "splash"
        val serviceSubscription = ServiceSubscription(serviceName = mobileType, target = token, platform = name, os = osVersion)

        val successListener = Response.Listener<ServiceSubscription> { item ->
            Timber.d("Successfully subscribed to " + item.serviceName + "!\n service id: " + item.serviceId)
            // Also written to the backed-up preferences, so a restore can bring the id back.
            serviceId = item.serviceId

            context.getSharedPreferences(BackupAgent.prefsName, Context.MODE_PRIVATE)
                    .edit().putString("service_id", serviceId).apply()

            //Notifies BackupManager that data for the current app has been changed
            BackupManager(context).dataChanged()
            // A new service starts from this device's favourites.
            PushServer.updatePushServerWithLocalPreferences(context)
        }

        val errorListener = Response.ErrorListener { error -> Timber.e(error) }

        val request = SubscribeToAlertService(serviceSubscription, successListener, errorListener)

        GlobalRequestQueue.getInstance().add(request)
    }

    /**
     * Subscribing only starts after a guid has been received and saved.
     */
    private class GuidResponseListener internal constructor(private val prefs: SharedPreferences, private val context: Context) : Response.Listener<Guid> {

        override fun onResponse(guid: Guid) {
            Timber.d(" guid received from server => %s", guid.guid)
            PushServerSubscriber.guid = guid.guid

            prefs.edit().putString("guid", guid.guid).apply()

            //Notifies BackupManager that data for the current app has been changed
            BackupManager(context).dataChanged()

            subscribeToService(context)
        }
    }

    /**
     * Errors are only logged. No retry follows, so subscribeToService is not reached.
     */
    private class GuidErrorListener internal constructor() : Response.ErrorListener {

        override fun onErrorResponse(volleyError: VolleyError) {
            Timber.e(volleyError)
        }
    }
}
