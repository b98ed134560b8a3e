/*
 * Renames the app's existing notification channels in the new language when the system locale
 * changes. Each channel's name is a string fixed when the channel was created, so the name has to
 * be set again after a locale change.
 */
package com.jaldavia.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Broadcast Receiver for the Locale intent to change the notification channel names.
 */
class LocaleChangeBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Notification channels exist only from Android O, so on older versions the broadcast is
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        if (intent.action == Intent.ACTION_LOCALE_CHANGED) {
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channels = mNotificationManager.notificationChannels
            channels.forEach {
                // Each known channel id maps to its localized title, and any other id gets the
                // generic notifications string.
                val newChannelName = when (it.id) {
                    "flash" -> context.getString(R.string.pref_flash)
                    "splash" -> context.getString(R.string.pref_splash)
                    "warning" -> context.getString(R.string.pref_weather_alarm)
                    "flood" -> context.getString(R.string.push_flood_title)
                    "message" -> context.getString(R.string.push_message_title)
                    else -> context.getString(R.string.notifications)
                }
                it.name = newChannelName
                // Passing a channel with an existing id back to createNotificationChannel updates
                // its name in place.
                mNotificationManager.createNotificationChannel(it)
            }

        }
    }
}
