/*
 * Indents every line of its range by a fixed margin, and draws a text label only on the line where
 * the span begins.
 */
package com.selmemex.mobilesdk.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

internal class LabelLeadingMarginSpan(
  private val margin: Int,
  private val level: Int,
  private val text: String
) : LeadingMarginSpan {
  override fun getLeadingMargin(first: Boolean): Int {
    return margin
  }

  override fun drawLeadingMargin(
    canvas: Canvas, paint: Paint, x: Int, dir: Int,
    top: Int, baseline: Int, bottom: Int,
    text: CharSequence, start: Int, end: Int,
    first: Boolean, layout: Layout
  ) {
    if ((text as Spanned).getSpanStart(this) == start) {
      // Example: margin 40 and level 2 draw the label at x=80; the x and dir arguments are not
      // used.
      val startPaddingForLabels = margin * level
      canvas.drawText(this.text, startPaddingForLabels.toFloat(), baseline.toFloat(), paint)
    }
  }
}
