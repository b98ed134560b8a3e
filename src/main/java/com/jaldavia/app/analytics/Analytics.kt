/*
 * Sends screens and events to Firebase Analytics, tagging each event with the current consent
 * state. initialize must run before tracking, because the lateinit property would otherwise throw.
 */
package com.jaldavia.app.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaldavia.app.ads.getConsentStatus
import com.jaldavia.app.ads.isUpdateInProgress

object Analytics {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
    }

    fun trackScreen(activity: Activity, pagepath: String?) {
        if (pagepath == null)
            return
        // The screen name gets a leading slash, so "home" is reported as "/home".
        firebaseAnalytics.setCurrentScreen(activity, "/$pagepath", null)
    }

    fun trackEvent(pagepath: String?) {
        val pagePathFixed = pagepath ?: "no_screen_name"
        val bundle = Bundle()
        // The parameter reads, for example, "old | partial" before a consent dialog has been shown
        // and "new | full" after.
        val consentStateUpdate = if (isUpdateInProgress()) "new | " else "old | "
        bundle.putString("cmChosenOption", consentStateUpdate + getConsentStatus())
        firebaseAnalytics.logEvent(pagePathFixed, bundle)
    }

}
