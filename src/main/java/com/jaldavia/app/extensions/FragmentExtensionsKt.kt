/*
 * Shows one custom toast at a time from any fragment, built from a shared layout with an icon and
 * a text view. All calls share one top-level toast reference, so each new toast first cancels the
 * last one shown. When the fragment is resumed but has no activity, showing is retried on the main
 * thread every 100 ms until an activity is present or the fragment stops being resumed and added.
 */
@file:JvmName("FragmentExtensionsKt")

package com.jaldavia.app.extensions

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import butterknife.ButterKnife
import com.jaldavia.app.R

/**
 * Shared by every fragment; holds the last toast built, so cancelToast always targets the most
 * recent one.
 */
private var currentToast: Toast? = null
/**
 * Bound to the main looper so delayed retries run on the UI thread.
 */
private val handler = Handler(Looper.getMainLooper())

fun cancelToast() {
    currentToast?.cancel()
}

/**
 * Shows a custom toast with an icon. Retries after a short delay while the fragment has no activity.
 */
fun Fragment.showToast(
    @DrawableRes iconRes: Int,
    text: String,
    duration: Int,
    enabled: Boolean,
    force: Boolean
) {
    if (isResumed && isAdded && context != null) {
        cancelToast()
        val activity = activity
        if (activity != null) {
            // The previous toast has already been cancelled here, so a call with both flags false
            // still clears any visible toast without showing a new one.
            if (!enabled && !force) return
            currentToast = Toast(activity.applicationContext)
            val inflater = LayoutInflater.from(activity.applicationContext)
            val container = activity.findViewById<View>(R.id.custom_toast_container)
            val toastView = inflater.inflate(R.layout.custom_toast, container as? ViewGroup)
            val iconView: ImageView = ButterKnife.findById(toastView, R.id.icon)
            val textView: TextView = ButterKnife.findById(toastView, R.id.text)
            iconView.setImageResource(iconRes)
            textView.text = text
            currentToast?.apply {
                setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                this.duration = duration
                view = toastView
                show()
            }
            return
        }
        // The retry re-checks isResumed, isAdded and context, so retries stop once the fragment
        // leaves the resumed state.
        handler.postDelayed({ showToast(iconRes, text, duration, enabled, force) }, 100L)
    }
}
