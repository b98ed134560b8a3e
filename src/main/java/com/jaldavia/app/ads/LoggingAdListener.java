/*
 * Logs the error code of each failed load; every other callback keeps the SDK's empty default.
 */
package com.jaldavia.app.ads;

import com.google.android.gms.ads.AdListener;

import timber.log.Timber;

final class LoggingAdListener extends AdListener {
    @Override
    public void onAdFailedToLoad(int errorCode) {
        Timber.d("failed => %d", errorCode);
    }
}
