/*
 * Draws a dashed half-circle dial with a dot at each end, a sun icon placed on the arc by an
 * angle, and start and end labels along the bottom edge. onMeasure derives the height from the
 * width, or the width from the height, and sets the label rectangles. onDraw later uses those
 * rectangles both to position the dial and to place the text. setLabels triggers a new layout
 * because label widths change the geometry, while setAngle only redraws. At least one dimension
 * must be constrained, otherwise measuring throws.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jaldavia.app.R;

public class SunDialView extends View {
    private Drawable sunDrawable;
    private float dotSize;
    private float textSize;
    private Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Rect sunRect = new Rect();
    /**
     * Degrees along the arc: 0 puts the sun at the left end, 90 at the top and 180 at the right
     * end.
     */
    private float angle = 180;

    private String startLabel;
    private String endLabel;

    private Rect startLabelBounds = new Rect();
    private Rect endLabelBounds = new Rect();

    public SunDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void drawSun(Canvas canvas, int width, float angle) {
        float cx = width / 2f;
        int cy = width / 2;
        int radius = width / 2;

        // The cosine term is mirrored so that angles grow from left to right. With width 200 and
        // angle 90, x = 200 - (100 + 0) = 100 and y = 100 - 100 = 0, the top of the circle, and
        // the sun is centered on that point at its intrinsic size.
        int x = width - (int) (cx + radius * Math.cos(Math.toRadians(angle)));
        int y = cy - (int) (radius * Math.sin(Math.toRadians(angle)));
        int sunWidth = sunDrawable.getIntrinsicWidth() / 8;
        sunRect.set(x - sunDrawable.getIntrinsicWidth() / 2,
                y - sunDrawable.getIntrinsicHeight() / 2,
                x + sunDrawable.getIntrinsicWidth() / 2,
                y - sunDrawable.getIntrinsicHeight() / 2 + sunDrawable.getIntrinsicHeight());

        sunDrawable.setBounds(sunRect);
        sunDrawable.draw(canvas);
    }

    /**
     * Half of each label's width is removed so the dial's end dots sit under the label centers; a
     * 300 px view with two 40 px labels leaves 260.
     */
    private int availableWidth(int totalWidth) {
        return totalWidth - endLabelBounds.width() / 2 - startLabelBounds.width() / 2;
    }

    private void initialize(Context context) {
        Resources resources = context.getResources();
        int dialWidth = resources.getDimensionPixelSize(R.dimen.sundial_width);

        dialPaint.setStyle(Paint.Style.STROKE);
        float dash = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics());
        dialPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
        dialPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.sundial_stroke));
        dialPaint.setColor(getResources().getColor(R.color.sun_dial_stroke));

        textPaint.setColor(dialPaint.getColor());
        sunDrawable = ContextCompat.getDrawable(getContext(), R.drawable.sundial);
        dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        context.getResources().getColor(R.color.actual_weather_background_color);
        textSize = context.getResources().getDimension(R.dimen.sundial_text_size);

        // Sample values so the layout editor preview shows labels and a placed sun.
        if (isInEditMode()) {
            startLabel = "07:00";
            endLabel = "23:00";
            angle = 45f;
        }
    }

    public void setLabels(String start, String end) {
        startLabel = start;
        endLabel = end;
        // Label widths feed the measured bounds, so a new measure is needed and not only a redraw.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = availableWidth(getWidth());
        float halfWidth = width / 2;

        textPaint.setColor(Color.RED);
        canvas.save();
        // Clipping at the top of the label row hides the lower half of the circle, which leaves
        // the arc. The translate then moves the dial's left end to the center of the start label.
        canvas.clipRect(0, 0, getWidth(), startLabelBounds.top);
        canvas.translate(startLabelBounds.width() / 2, startLabelBounds.height());

        textPaint.setColor(dialPaint.getColor());
        canvas.drawCircle(halfWidth, halfWidth, width / 2f, dialPaint);
        // The end dots sit at both ends of the horizontal diameter and are drawn with the text
        // paint set to the dial color.
        canvas.drawCircle(0, halfWidth, dotSize / 2, textPaint);
        canvas.drawCircle(width, halfWidth, dotSize / 2, textPaint);
        drawSun(canvas, width, angle);

        canvas.restore();

        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        if (startLabel != null) {
            canvas.drawText(startLabel, startLabelBounds.left, startLabelBounds.bottom, textPaint);
        }
        if (endLabel != null) {
            canvas.drawText(endLabel, endLabelBounds.left, startLabelBounds.bottom, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Text bounds are measured first so that the label height can be added to the measured
        // size below.
        textPaint.setTextSize(textSize);
        startLabelBounds.set(0, 0, 0, 0);
        if (startLabel != null) {
            textPaint.getTextBounds(startLabel, 0, startLabel.length(), startLabelBounds);
        }

        if (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED) {
            if (widthMode != MeasureSpec.UNSPECIFIED) {
                int available = availableWidth(widthSize);
                // Height is half the width plus the label height; a width of 400 and a label
                // height of 30 give 230.
                setMeasuredDimension(widthSize, widthSize / 2 + startLabelBounds.height());
            } else {
                // Width is derived back from the height: a height of 230 with a label height of 30
                // gives a width of 400.
                setMeasuredDimension((heightSize - startLabelBounds.height()) * 2, heightSize);
            }

            endLabelBounds.set(0, 0, 0, 0);
            // The end label rectangle is right-aligned, rounded, and spans the bottom textSize
            // pixels; onDraw uses its left edge as the text x.
            endLabelBounds.set(getMeasuredWidth(), (int) (getMeasuredHeight() - textSize), getMeasuredWidth(), getMeasuredHeight());
            if (endLabel != null) {
                float endLabelWidth = textPaint.measureText(endLabel);
                endLabelBounds.left = (int) (getMeasuredWidth() - endLabelWidth - 0.5f);
            }

            // Replaces the measured text bounds with the bottom label row. From here on its height
            // is about textSize, and its top is where onDraw clips the dial.
            startLabelBounds.set(0, (int) (getMeasuredHeight() - textSize), 0, getMeasuredHeight());
            if (startLabel != null) {
                float startLabelWidth = textPaint.measureText(startLabel);
                startLabelBounds.right = (int) (startLabelWidth + 0.5f);
            }
        } else {
            throw new IllegalArgumentException("Width or height needs to be specified");
        }
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }
}
