/*
 * Shrinks the view's text after every layout pass so that one line fits the width inside the
 * padding. Sizes are in pixels and drop one pixel at a time, with a floor taken from minTextSize.
 * An optional listener runs after each fit.
 */
package com.selmemex.mobilesdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

@SuppressLint()
internal class AutoFitTextView(context: Context?, attrs: AttributeSet?) : TextView(context, attrs) {
    private var notifyListener: (() -> Unit)? = null
    /**
     * The floor is in scaled pixels, so at a scaledDensity of 2 it becomes 12 px.
     */
    private var minTextSize = 6

    // Lowers the text size one pixel at a time until the text fits the width, stopping at the minimum size.
    private fun fitTextToWidth() {
        val currentText = text.toString()
        val availableWidth = width - paddingLeft - paddingRight
        val minSizePx = minTextSize * context.resources.displayMetrics.scaledDensity
        // Trial sizes are measured on a copy, so the view's own paint keeps its size until
        // setTextSize runs.
        val paint = Paint(this.paint)
        var textSize = this.textSize

        paint.textSize = textSize
        var textWidth = paint.measureText(currentText)

        // One pixel of slack is kept: with 200 px free, the text must measure 199 px or less
        // before shrinking stops.
        while (availableWidth - 1 < textWidth) {
            if (minSizePx >= textSize) {
                textSize = minSizePx
                break
            }
            textSize -= 1f
            paint.textSize = textSize
            textWidth = paint.measureText(currentText)
        }
        // The listener runs before the new size is applied.
        notifyListener?.invoke()
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    fun applyTextSize(sizePx: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        fitTextToWidth()
    }

    fun setNotifyListener(unit: () -> Unit) {
        notifyListener = unit
    }
}
