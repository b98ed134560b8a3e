/*
 * Receives fused location broadcasts and turns the last location of each result into background
 * work that carries its latitude and longitude. The action constant links this receiver to the
 * PendingIntent built in LocationUpdateService.register.
 */
package com.jaldavia.app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.location.LocationResult

/**
 * A BroadcastReceiver that receives location updates.
 * Location updates are handed to [LocationUpdateService], which is run
 * as unique work via the WorkManager.
 */
class LocationUpdateBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_LOCATION_UPDATE == intent.action) {
            // extractResult gives null when the intent carries no location result, and then
            // nothing is enqueued.
            LocationResult.extractResult(intent)?.lastLocation?.let { location ->
                val workData = Data.Builder().apply {
                    // These keys must match the ones read in LocationUpdateService.doWork.
                    putDouble("latitude", location.latitude)
                    putDouble("longitude", location.longitude)
                }.build()
                val request = OneTimeWorkRequest.Builder(LocationUpdateService::class.java)
                    .setInputData(workData).build()
                // REPLACE under one unique name means a newer update supersedes work that is still
                // pending, so only the latest coordinates are processed.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("location_update_job", ExistingWorkPolicy.REPLACE, request)
            }
        }
    }

    companion object {
        /**
         * Must equal the action set on the broadcast PendingIntent, or onReceive ignores the
         * intent.
         */
        const val ACTION_LOCATION_UPDATE = "com.jaldavia.splash_LOCATION_UPDATE"
    }
}
