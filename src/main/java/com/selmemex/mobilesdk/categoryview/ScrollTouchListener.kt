/*
 * Consumes only move events, so a view using it never handles them itself while other touch events
 * still reach it.
 */
package com.selmemex.mobilesdk.categoryview

import android.view.MotionEvent
import android.view.View

object ScrollTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return event?.actionMasked == MotionEvent.ACTION_MOVE
    }
}
