/*
 * Writes one string centered in the drawable's bounds, with the text scaled to the shorter side of
 * those bounds. The public constructor loads a condensed typeface from assets and resolves the
 * color resource. getConstantState recreates the drawable from the text, the current paint color
 * and the typeface.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;

public class TextDrawable extends Drawable {

    private final String text;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG |
            Paint.SUBPIXEL_TEXT_FLAG);

    public TextDrawable(Context context, String text, @ColorRes int textColor) {
        this(text, context.getResources().getColor(textColor),
                Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf"));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Text size is a fraction of the shorter side: bounds of 110 by 88 give 88 / 2.75 = 32.
        float textSize = Math.min(bounds.width(), bounds.height()) / 2.75f;
        paint.setTextSize(textSize);

        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Ascent is negative, so subtracting half the sum of descent and ascent centers the glyphs
        // vertically on the middle of the bounds. Center alignment does the same horizontally at
        // width / 2.
        float baseline = bounds.height() / 2 - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, bounds.width() / 2, baseline, paint);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                // Copies carry the text, color and typeface, but the color filter is not passed
                // on.
                return new TextDrawable(text, paint.getColor(), paint.getTypeface());
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }

    protected TextDrawable(String text, int textColor, Typeface typeface) {
        this.text = text;
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
    }
}
