package com.jaldavia.app.binding;

import android.widget.TextView;

import androidx.databinding.BindingAdapter;

import com.jaldavia.app.util.FontUtil;

import java.util.Locale;

/**
 * Attributes used by the data-binding layouts.
 */
public class BindingAdapters {

    /**
     * The name of a font in assets without its extension, e.g. "Roboto-Medium".
     */
    @BindingAdapter("textFont")
    public static void setFont(TextView textView, String fontName) {
        FontUtil.applyFont(textView.getContext(), textView, fontName + ".ttf");
    }

    /**
     * Shows the country's flag (drawable vlag_cc) before the text; no flag when there is none.
     */
    @BindingAdapter("countryCode")
    public static void setCountryCode(TextView textView, String countryCode) {
        int flagId = 0;
        if (countryCode != null) {
            flagId = textView.getResources().getIdentifier("vlag_" + countryCode.toLowerCase(Locale.US),
                    "drawable", textView.getContext().getPackageName());
        }
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(flagId, 0, 0, 0);
    }
}
