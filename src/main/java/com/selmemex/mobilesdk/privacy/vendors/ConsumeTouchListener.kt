/*
 * Reports every touch as handled, stopping it from reaching views below.
 */
package com.selmemex.mobilesdk.privacy.vendors

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?) = true
}
