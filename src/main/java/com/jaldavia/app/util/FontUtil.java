/*
 * Sets TextView typefaces from font files in the assets, caching each loaded Typeface by file name
 * in a static map so later views reuse it.
 */
package com.jaldavia.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.collection.ArrayMap;

public class FontUtil {

	private static ArrayMap<String, Typeface> typefaceCache = new ArrayMap<>(10);
	
	public static void applyDefaultFont(TextView textView) {
		applyFont(textView.getContext(), textView, "Roboto-Light.ttf");
	}

	public static void applyFont(Context context, final TextView view, final String fontName) {
		Typeface tf = typefaceCache.get(fontName);
		if (tf == null) {
			tf = Typeface.createFromAsset(context.getAssets(), fontName);
			// Only non-null results are cached, so a failed load is tried again on the next call.
			if (tf != null) {
				typefaceCache.put(fontName, tf);
			}
		}

		if (tf != null) {
			view.setTypeface(tf);
		}
	}
}
