/*
 * Extension helpers that style SDK views from optional inputs such as color strings, asset font
 * paths, drawable ids, icon names and underlined text. The safe-prefixed color setters, the text
 * color selector and the font helper catch parse and load failures and log them, so a bad value
 * leaves the view as it was. Version checks limit the ripple and elevation work to API levels that
 * support it. Icon names resolve through ConsentResources.privacyManagerIcons, and custom fonts
 * apply only when the shared ConsentState configuration enables them.
 */
package com.selmemex.mobilesdk.viewextensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.util.ConsentResources
import com.selmemex.mobilesdk.util.logE
import java.io.FileNotFoundException

/**
 * Inflates with this group as the parent so layout params resolve against it; by default the view
 * comes back unattached for the caller to add.
 */
internal fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(this.context).inflate(layoutRes, this, attachToRoot)

/**
 * The text is inserted as is, so any markup inside it is also interpreted when underLineText
 * parses the result as HTML.
 */
internal fun wrapWithUnderline(text: String): String {
    return "<u>$text</u>"
}

/**
 * Switches only between VISIBLE and GONE, so an INVISIBLE view becomes VISIBLE on the first call.
 */
internal fun View.toggleVisibility() {
    this.visibility = if (this.visibility == View.VISIBLE) {
        View.GONE
    } else {
        View.VISIBLE
    }
}

internal fun View.addRippleEffect(color: String?) {
    val colorValue = color.orEmpty()
    // Runs only on API 23+ with a non-empty color; orEmpty makes null and empty skip alike.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && colorValue.isNotEmpty()) {
        // Requires the foreground to already be a RippleDrawable and the color to be parseable,
        // since nothing here catches the cast or parse exceptions.
        val rippleDrawable: RippleDrawable = this.foreground as RippleDrawable

        // ripple colorStateList
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_enabled)
            ),
            intArrayOf(Color.parseColor(colorValue))
        )

        // set alpha & color
        rippleDrawable.alpha = 60
        // A single state set keyed on state_enabled gives the ripple this color while enabled, and
        // the alpha of 60 out of 255 keeps it translucent.
        rippleDrawable.setColor(colorStateList)

        // set rippleDrawable
        this.foreground = rippleDrawable
    }
}

/**
 * Sets 8px elevation only when asked on API 21+; passing false never clears an existing elevation.
 */
internal fun View.safeSetShadow(showShadow: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (showShadow) {
            elevation = 8.0F
        }
    }
}

/**
 * Takes drawable resource ids, where 0 means no icon on that side; top and bottom are always
 * cleared.
 */
internal fun TextView.setStartAndEndIconRes(start: Int, end: Int) {
    this.setCompoundDrawablesWithIntrinsicBounds(start, 0, end, 0)
}

internal fun TextView.addTextColorSelector(textColor: String?) {
    try {
        if (!textColor.isNullOrBlank()) {
            // Unlike safeSetTextColor, this installs a selector so the pressed state shows a
            // dimmer variant of the color.
            val color = Color.parseColor(textColor)
            setTextColor(createPressedColorStateList(color))
        }
    } catch (e: IllegalArgumentException) {
        logE(this, "Text color error: $e")
    } catch (e: Exception) {
        logE(this, "Error occurred during setting color.")
    }
}

internal fun TextView.setStartAndEndIconByName(start: String?, end: String?) {
    // Both names must map to icons; if either is null or unknown nothing changes, so a one-sided
    // icon cannot be set this way.
    val startResId = start?.let { ConsentResources.privacyManagerIcons[it] }
    if (startResId != null) {
        val endResId = end?.let { ConsentResources.privacyManagerIcons[it] }
        if (endResId != null) this.setCompoundDrawablesWithIntrinsicBounds(
            startResId, 0, endResId, 0
        )
    }
}

internal fun SwitchCompat.safeSetSwitchColor(isDark: Boolean, ctx: Context) {
    // Dark mode picks the dark track, while both modes share the same thumb drawable.
    val trackResId = if (isDark) R.drawable.lr_privacy_manager_switch_track_dark_green else
        R.drawable.lr_privacy_manager_switch_track_light_green

    val thumbResId = R.drawable.lr_privacy_manager_switch_thumb_green

    if (trackResId != 0 && thumbResId != 0) {
        this.trackDrawable = ContextCompat.getDrawable(ctx, trackResId)
        this.thumbDrawable = ContextCompat.getDrawable(ctx, thumbResId)
    }
}

/**
 * Only an explicit night-yes mode counts as dark; undefined and any other value fall back to
 * light.
 */
internal fun Context.isDarkMode(): Boolean = when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
    Configuration.UI_MODE_NIGHT_NO -> false
    Configuration.UI_MODE_NIGHT_YES -> true
    Configuration.UI_MODE_NIGHT_UNDEFINED -> false
    else -> false
}

internal fun View.safeSetBackgroundColor(color: String?) {
    try {
        // Null or blank keeps the existing background, and an unparseable string is logged with
        // the background left unchanged.
        if (!color.isNullOrBlank()) {
            this.setBackgroundColor(Color.parseColor(color))
        }
    } catch (e: IllegalArgumentException) {
        logE(this, "Background color error: $e")
    } catch (e: Exception) {
        logE(this, "Error occurred during setting background color.")
    }
}

internal fun TextView.applyCustomFont(path: String?) {
    // Does nothing unless the configuration sets useCustomProvidedFont to true; a null anywhere in
    // the chain counts as off.
    if (ConsentState.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.useCustomProvidedFont == true) {
        try {
            // A null or empty path keeps the current typeface.
            if (path.isNullOrEmpty()) return
            typeface = Typeface.createFromAsset(context.assets, path)
        } catch (e: RuntimeException) {
            logE(this, e.toString())
        } catch (e: FileNotFoundException) {
            logE(this, "Falling back to default font. $e")
        } catch (e: Exception) {
            logE(this, "Error occurred during applying custom font. $e")
        }
    }
}

internal fun TextView.safeSetTextColor(color: String?) {
    try {
        if (!color.isNullOrBlank()) {
            this.setTextColor(Color.parseColor(color))
        }
    } catch (e: IllegalArgumentException) {
        logE(this, "Text color error: $e")
    } catch (e: Exception) {
        logE(this, "Error occurred during setting text color.")
    }
}

internal fun TextView.underLineText(text: String?) {
    // Null text leaves the view's current text untouched.
    text?.let {
        val wrappedText = wrapWithUnderline(text)
        val result = HtmlCompat.fromHtml(wrappedText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        this.text = result
    }
}

// Pressed state shows the color with a reduced alpha, otherwise the plain color.
internal fun createPressedColorStateList(color: Int): ColorStateList? {
    val pressed = intArrayOf(android.R.attr.state_pressed)
    // The negated attribute id matches any state where pressed is absent, so this entry covers
    // every non-pressed state.
    val enabled = -android.R.attr.state_pressed
    // The first matching state set wins, so pressed must come first: for 0xFF336699, pressed
    // becomes 0x5A336699 (alpha 90), and every other state gets the original color.
    return ColorStateList(arrayOf(pressed, intArrayOf(enabled)), intArrayOf(ColorUtils.setAlphaComponent(color, 90), color))
}
