/*
 * Converts an HTML string to a Spanned by renaming list tags and dropping their attributes,
 * stripping style blocks, then parsing in legacy mode with ListTagHandler. A null input yields an
 * empty SpannableString.
 */
package com.selmemex.mobilesdk.util

import android.text.SpannableString
import android.text.Spanned
import androidx.core.text.HtmlCompat
import kotlin.text.Regex

internal object HtmlFormatter {

  fun toSpanned(html: String?): Spanned {
    return when (html != null) {
      true -> {
        // All tag matching ignores case, so <UL class="x"> also becomes <unordered>.
        val modifiedString = html
          .replace(Regex("(?i)<ul[^>]*>"), "<unordered>")
          .replace(Regex("(?i)</ul>"), "</unordered>")
          .replace(Regex("(?i)<ol[^>]*>"), "<ordered>")
          .replace(Regex("(?i)</ol>"), "</ordered>")
          .replace(Regex("(?i)<li[^>]*>"), "<listitem>")
          .replace(Regex("(?i)</li>"), "</listitem>")

        val noStyleString = modifiedString.replace(Regex("(?i)<style([\\s\\S]+?)</style>"), "")

        HtmlCompat.fromHtml(noStyleString, HtmlCompat.FROM_HTML_MODE_LEGACY, null, ListTagHandler())
      }
      false -> SpannableString("")
    }
  }
}
