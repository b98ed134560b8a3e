package com.selmemex.mobilesdk.util

import android.text.Editable
import android.text.Html
import android.text.Spanned
import org.xml.sax.XMLReader

/**
 * Handles the <unordered>, <ordered> and <listitem> tags that HtmlFormatter puts in place of
 * <ul>, <ol> and <li>: each item starts on its own line and gets a bullet or its number, indented
 * by nesting level.
 */
internal class ListTagHandler : Html.TagHandler {

    // One entry per open list: -1 for an unordered list, else the last number used.
    private val lists = ArrayDeque<Int>()
    private val itemStarts = ArrayDeque<Int>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        when (tag.lowercase()) {
            "unordered" -> if (opening) lists.addLast(-1) else lists.removeLastOrNull()
            "ordered" -> if (opening) lists.addLast(0) else lists.removeLastOrNull()
            "listitem" -> if (opening) {
                if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append('\n')
                itemStarts.addLast(output.length)
            } else {
                val start = itemStarts.removeLastOrNull() ?: return
                if (output.isEmpty() || output[output.length - 1] != '\n') output.append('\n')
                val level = lists.size.coerceAtLeast(1)
                val label = when (val last = lists.lastOrNull()) {
                    null, -1 -> BULLET
                    else -> {
                        lists.removeLast()
                        lists.addLast(last + 1)
                        "${last + 1}."
                    }
                }
                output.setSpan(
                    LabelLeadingMarginSpan(MARGIN * level + MARGIN, level - 1, label),
                    start,
                    output.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
    }

    private companion object {
        const val BULLET = "\u2022"
        const val MARGIN = 30
    }
}
