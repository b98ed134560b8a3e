package com.jaldavia.app.fcm;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

/**
 * FCM service
 * All real work is done in the {@link PushNotificationsService} JobIntentService
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Retrieve the previously stored FCM token from the preferences
     * @param context The set Context for this application session
     * @return The previous stored FCM token
     */
    public static String getStoredToken(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gcm_key", null);
    }

    /**
     * Commit an FCM token to the preferences
     * @param context The set Context for this application session
     */
    protected static void storeToken(final Context context, @NonNull final String token) {
        Timber.d("storeToken");
        // apply() updates the in-memory preferences at once, so the jobs enqueued below already
        // read the new token through getStoredToken.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcm_key", token).apply();
        // Registration is enqueued before the subscription sync. The sync runs five seconds after
        // it is handled, and it registers on its own if no push_id is stored yet.
        PushNotificationsService.enqueueTokenUpdate(context);
        PushNotificationsService.enqueueSubscriptionUpdate(context);
    }

    /**
     * The central message notifier manager
     * @param remoteMessage the message received from the FCM id subscription
     */
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        Timber.d("onReceive");
        final Bundle bundle = new Bundle();
        // Every data value is copied as a String extra. The notify job reads fields such as
        // "type", "topic" and "message" from this bundle.
        for (final String key : remoteMessage.getData().keySet()) {
            final String value = remoteMessage.getData().get(key);
            Timber.d("key: %s => value: %s", key, value);

            bundle.putString(key, value);
        }
        PushNotificationsService.enqueueNotify(getApplicationContext(), bundle);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Timber.d("onNewToken");

        storeToken(this, token);
    }

    static final class InstanceIdTokenListener implements OnCompleteListener<InstanceIdResult> {
        /**
         * This is read in onComplete, so it must be assigned before the task completes.
         */
        Context context;

        InstanceIdTokenListener() {
        }

        @Override
        public void onComplete(@NonNull Task<InstanceIdResult> task) {
            if (!task.isSuccessful()) {
                return;
            }
            String token = null;
            if (task.getResult() != null) {
                token = task.getResult().getToken();
            }

            // The token is stored, which also triggers the server sync, only when it differs from the
            // stored one. A null token is only reported.
            if (token == null || token.equals(FCMMessagingService.getStoredToken(context))) {
                if (token == null) {
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Task is successful but token is null!"));
                }

                return;
            }

            FCMMessagingService.storeToken(context, token);
        }
    }
}
