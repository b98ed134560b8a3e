package com.jaldavia.app.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.InstanceIdResult;

final class FCMMessagingService$1 implements OnCompleteListener<InstanceIdResult> {
    /**
     * This is read in onComplete, so it must be assigned before the task completes.
     */
    Context context;

    FCMMessagingService$1() {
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
