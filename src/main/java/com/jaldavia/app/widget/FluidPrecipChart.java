/*
 * Turns a list of precipitation samples into a filled area chart, scaled to a rounded-up maximum,
 * with dashed threshold lines labelled in colored bubbles, a "now" marker and a touch-driven
 * selection pointer. setPrecipitation stores the amounts, finds their maximum and the index of the
 * latest past sample, then invalidates. onDraw then draws the fill, the three thresholds, the now
 * marker and the pointer, in that order. fillPaint, fillPath and linePaint are scratch objects
 * reused across these steps, so each step sets the paint state it needs. Touches map the x
 * position to the nearest sample index and report it to a ChartListener.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Splash;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Draws a filled precipitation chart with threshold lines and a "now" marker.
 */
public class FluidPrecipChart extends View {
    /**
     * onPress fires on touch down; onIndexSelected fires with the nearest sample index on down and
     * whenever a move changes that index; onRelease fires on up or cancel.
     */
    public interface ChartListener {
        void onPress();

        void onIndexSelected(int index);

        void onRelease();
    }

    private ChartListener listener;

    /**
     * True from touch down until up or cancel; while it is set, setAnimationIndex leaves the
     * pointer where it is.
     */
    private boolean dragging;

    private List<Float> amounts = new ArrayList<>(50);
    /**
     * Path for precipitation chart.
     */
    private Path fillPath = new Path();
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path bubblePath = new Path();
    /**
     * X position of the selection pointer.
     */
    private float selectedX = -1;
    /**
     * The index last reported to the listener, so moves within one sample do not repeat the
     * callback. It is updated only when a listener is set.
     */
    private int lastIndex = -1;
    /**
     * Maximum of tick at Y axis.
     */
    private float maxValue;
    /**
     * Width of the label area at left side.
     */
    private float labelWidth;
    /**
     * True when there is no precipitation data or all amounts are zero.
     */
    private boolean empty = true;
    /**
     * Fill color of the chart.
     */
    private int fillColor;
    /**
     * Radius of corners of the line chart.
     */
    private float cornerRadius;
    /**
     * Path effect for corners of chart.
     */
    private PathEffect cornerEffect;
    /**
     * Threshold marker labels.
     */
    private String heavyLabel, moderateLabel, lightLabel;
    private float textSize;
    private int textColor;
    private float labelPadding;
    private float pointerWidth, strokeWidth;
    private DashPathEffect dashEffect;
    private Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the last sample whose time is not after the current time. It is 0 when no such
     * sample exists and -1 when there are no samples.
     */
    private int nowIndex;
    private String nowLabel;
    /**
     * Built in onSizeChanged and read by drawNow.
     */
    private StaticLayout nowLayout;
    private int nowPadding;
    private Rect nowBounds = new Rect();
    private boolean showNow = true;

    public FluidPrecipChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FluidPrecipChart(Context context) {
        super(context);
        init(context);
    }

    private void drawPointer(Canvas canvas) {
        fillPaint.reset();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        // draw just the indicating arrow at top
        fillPath.reset();
        // A downward triangle at the top, six pointer widths wide and four deep. Its tip meets the
        // vertical line drawn from there to the bottom.
        fillPath.moveTo(selectedX - pointerWidth * 3, 0);
        fillPath.lineTo(selectedX + pointerWidth * 3, 0);
        fillPath.lineTo(selectedX, pointerWidth * 4);
        fillPath.close();

        fillPaint.setColor(Color.BLACK);
        fillPaint.setStrokeWidth(pointerWidth);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(fillPath, fillPaint);
        canvas.drawLine(selectedX, pointerWidth * 4, selectedX, getHeight(), fillPaint);
    }

    private void drawThreshold(String label, double amount, int color, Canvas canvas) {
        // Skipped when the line would sit at or above the top, except for thresholds of 3 or less,
        // which are always drawn. With maxValue 1.5, the 0.3 and 3.0 lines are drawn but the 10.0
        // line is not.
        if (maxValue <= amount && amount > 3) {
            return;
        }

        float y = (float) (amount / maxValue * getHeight());
        // A threshold above the scale, such as 3.0 with maxValue 1.5, which gives twice the
        // height, is pinned four text sizes below the top instead.
        if (y > getHeight()) {
            y = getHeight() - 4 * textSize;
        }
        fillPath.reset();
        fillPath.moveTo(labelWidth, getHeight() - y);
        fillPath.lineTo(getWidth(), getHeight() - y);
        linePaint.setAntiAlias(true);

        linePaint.setPathEffect(dashEffect);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(fillPath, linePaint);
        // The reset clears the dash effect and stroke settings before the same paint is reused for
        // the label text.
        linePaint.reset();

        linePaint.setAntiAlias(true);
        linePaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setColor(textColor);
        linePaint.setLinearText(true);
        linePaint.setSubpixelText(true);
        linePaint.setTextSize(textSize);

        // draw speech bubble
        canvas.save();
        // bubblePath runs from y 0 up to a negative height, so after this shift the bubble sits
        // just above the threshold line, behind the label.
        canvas.translate(0, getHeight() - y);
        bubblePaint.setStrokeWidth(2);
        bubblePaint.setColor(color);
        bubblePaint.setAlpha(240);
        bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(bubblePath, bubblePaint);
        canvas.restore();

        canvas.drawText(label, labelPadding, getHeight() - y - linePaint.descent(), linePaint);
    }

    /**
     * This shift is outside save/restore and comes before the early returns, so onDraw saves and
     * restores the canvas around this call.
     */
    private void drawNow(Canvas canvas) {
        canvas.translate(nowLayout.getWidth() / 2, 0);
        if (!showNow) {
            return;
        }
        if (amounts.isEmpty()) {
            return;
        }
        // Float division, matching onDraw's bar width: width 1000 with 24 amounts gives 41.67 px.
        float barWidth = (float) getWidth() / amounts.size();
        // -1 means there are no samples; otherwise setPrecipitation leaves nowIndex at 0 or
        // higher.
        if (nowIndex == -1) {
            return;
        }

        linePaint.setPathEffect(dashEffect);
        linePaint.setColor(0xFF009FE3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        // The marker's x is nowIndex times the bar width: with 24 samples on 1000 px and nowIndex
        // 4, the line sits at about 166.7 px.
        canvas.drawLine(nowIndex * barWidth, nowPadding / 2, nowIndex * barWidth, getHeight() - nowBounds.height(), linePaint);

        fillPaint.setColor(0xFF009FE3);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.save();
        // Centers the label on the now line, then fills a blue rectangle behind it, widened by
        // half the padding on each side.
        canvas.translate(nowIndex * barWidth - nowLayout.getWidth() / 2, nowPadding / 2);
        canvas.drawRect(-nowPadding / 2, 0, nowLayout.getWidth() + nowPadding / 2, nowLayout.getHeight() + nowPadding / 2, fillPaint);
        canvas.translate(0, nowPadding / 4);
        nowLayout.draw(canvas);
        canvas.restore();
    }

    public static List<Splash.Precip> createSamplePrecip() {
        List<Splash.Precip> list = new ArrayList<Splash.Precip>();
        for (int i = 0; i < 24; i++) {
            Splash.Precip precip = new Splash.Precip();
            // Random amounts from 0 up to 2, which init uses for the editor preview.
            precip.precipAmount = (float) (Math.random() * 2);
            list.add(precip);
        }
        return list;
    }

    private void init(Context context) {
        cornerRadius = context.getResources().getDimension(R.dimen.precip_corner_radius);
        cornerEffect = new CornerPathEffect(cornerRadius);
        // 12sp text and 2dp label padding are converted to pixels with the display metrics, so
        // they follow screen density and, for the text, the font scale.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        textColor = getResources().getColor(R.color.precip_text_color);
        labelPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());

        float dash = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        // Equal 6dp dashes and gaps, shared by the threshold lines and the now line.
        dashEffect = new DashPathEffect(new float[] { dash, dash }, 0);
        fillColor = context.getResources().getColor(R.color.precip_fill_color);
        lightLabel = getResources().getString(R.string.precip_label_light);
        moderateLabel = getResources().getString(R.string.precip_label_moderate);
        heavyLabel = getResources().getString(R.string.precip_label_heavy);
        pointerWidth = context.getResources().getDimension(R.dimen.splash_pointer_width);
        strokeWidth = context.getResources().getDimension(R.dimen.precip_legend_stroke);

        this.nowLabel = getContext().getString(R.string.precip_label_now);
        this.nowPadding = getResources().getDimensionPixelSize(R.dimen.precip_now_padding);

        // Must run after textSize and the three labels are set, because the bubble is sized from
        // their measured widths.
        updateLabelBubble();

        if (isInEditMode()) {
            // sample data for the layout preview
            setPrecipitation(createSamplePrecip());
            // Overrides the now index that setPrecipitation derived, so the preview shows the
            // marker at sample 4.
            nowIndex = 4;
        }
    }

    private void updateLabelBubble() {
        fillPaint.setTextSize(textSize);
        bubblePath.reset();
        // The local labelWidth shadows the field. It is the widest of the three labels plus
        // padding on both sides. The bubble's bottom edge slants out to 1.2 times that width, and
        // the field stores that full width as the x where threshold lines start.
        float labelWidth = Math.max(Math.max(fillPaint.measureText(lightLabel),
                fillPaint.measureText(heavyLabel)), fillPaint.measureText(moderateLabel));
        labelWidth += 2 * labelPadding;
        bubblePath.moveTo(0, 0);
        bubblePath.lineTo(0, -textSize - fillPaint.descent());
        bubblePath.lineTo(labelWidth, -textSize - fillPaint.descent());
        bubblePath.lineTo(1.2f * labelWidth, 0);
        bubblePath.lineTo(0, 0);
        this.labelWidth = 1.2f * labelWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!empty) {
            // Samples are one bar width apart starting at x 0, so with 24 samples on 1000 px the
            // last point is at about 958.3 px.
            float barWidth = (float) getWidth() / amounts.size();
            float maxHeight = getHeight();
            // An amount equal to maxValue maps to the top. Because y grows downward, the scaled
            // height is subtracted from the view height.
            float normY = amounts.get(0) / maxValue;
            float y = maxHeight - normY * maxHeight;

            fillPath.reset();
            fillPath.moveTo(0, y);
            fillPaint.setPathEffect(cornerEffect);
            fillPaint.setColor(fillColor);
            for (int i = 1; i < amounts.size(); i++) {
                normY = amounts.get(i) / maxValue;
                y = getHeight() - normY * maxHeight;
                fillPath.lineTo(i * barWidth, y);
            }

            // The bottom edge reaches two corner radii past each side before the path closes,
            // which places the rounding that cornerEffect adds outside the visible area.
            fillPath.lineTo(amounts.size() * barWidth + 2 * cornerRadius, getHeight());
            fillPath.lineTo(-2 * cornerRadius, getHeight());
            fillPath.close();
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(fillPath, fillPaint);
            linePaint.setColor(fillColor);
        }

        linePaint.setPathEffect(dashEffect);
        // The thresholds are 0.3, 3.0 and 10.0; drawThreshold decides which of them are skipped
        // for the current maxValue.
        drawThreshold(lightLabel, 0.3, 0xFFFDCA08, canvas);
        drawThreshold(moderateLabel, 3.0, 0xFFF05A24, canvas);
        drawThreshold(heavyLabel, 10.0, 0xFFC0272D, canvas);

        canvas.save();
        drawNow(canvas);
        canvas.restore();

        // The pointer appears only once a touch or setAnimationIndex has made selectedX
        // non-negative, and only while the view is enabled.
        if (selectedX >= 0 && isEnabled()) {
            drawPointer(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.fillPaint.setTextSize(textSize);
        TextPaint paint = new TextPaint(fillPaint);
        paint.setColor(0xffffffff);

        // The layout is exactly as wide as the label's desired width, so the white text is not
        // wrapped.
        nowLayout = new StaticLayout(nowLabel, paint, (int) Math.ceil(Layout.getDesiredWidth(nowLabel, paint)),
                Layout.Alignment.ALIGN_CENTER, 1, 0, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs on every event, even while disabled, so a parent stops intercepting the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);

        if (!isEnabled()) {
            return true;
        }

        float barWidth = (float) getWidth() / amounts.size();
        int index;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            // Adding 0.5 rounds to the nearest sample: with barWidth 40, x = 59 gives 1 and x = 61
            // gives 2. The result is clamped to the range of sample indices.
            index = (int) (event.getX() / barWidth + 0.5f);
            index = Math.max(0, Math.min(amounts.size() - 1, index));
            selectedX = index * barWidth;
            invalidate();
            if (listener != null) {
                listener.onPress();
                listener.onIndexSelected(index);
                lastIndex = index;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Uses the same nearest-sample mapping as on down. The pointer redraws on every move,
            // but the listener hears only index changes.
            index = (int) (event.getX() / barWidth + 0.5f);
            index = Math.max(0, Math.min(amounts.size() - 1, index));
            selectedX = index * barWidth;
            if (listener != null && index != lastIndex) {
                listener.onIndexSelected(index);
                lastIndex = index;
            }
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // Clearing dragging lets setAnimationIndex move the pointer again.
            dragging = false;
            if (listener != null) {
                listener.onRelease();
            }
        }

        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setAnimationIndex(int index) {
        if (!dragging) {
            // Uses the same x spacing as onDraw; index is not clamped here.
            selectedX = getWidth() / (float)amounts.size() * index;

            invalidate();
        }
    }

    public void setListener(ChartListener listener) {
        this.listener = listener;
    }

    public void setPrecipitation(List<Splash.Precip> precip) {
        amounts.clear();
        float maxPrecip = -1;
        // Starts at 0 and moves to each sample whose time is not after now, so it ends at the last
        // such sample in list order.
        nowIndex = precip.size() > 0 ? 0 : -1;
        long now = System.currentTimeMillis();
        for (Splash.Precip p : precip) {
            if (maxPrecip < p.precipAmount) {
                maxPrecip = p.precipAmount;
            }

            Date dt = p.getDateTime();
            if (dt != null && dt.getTime() <= now) {
                nowIndex = amounts.size();
            }

            amounts.add(p.precipAmount);
        }

        // All-zero amounts also count as empty, so onDraw skips the fill and only the threshold
        // lines show, against a fixed scale of 4.
        empty = amounts.isEmpty() || maxPrecip == 0;
        if (empty) {
            maxValue = 4;
        } else {
            // Rounds the maximum up to the next multiple of 0.5, with a floor of 1.5: 2.2 gives
            // 2.5, 0.4 gives 1.5, and 3.0 stays 3.0.
            maxValue = (float) Math.max(1.5, Math.ceil(maxPrecip / 0.5) * 0.5);
        }
        invalidate();
    }

    public void setShowNow(boolean showNow) {
        // No invalidate is called here, so the change shows on the next redraw.
        this.showNow = showNow;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // Rebuilds the bubble and label width for the new size; nowLayout keeps its old text size
        // until the next size change.
        updateLabelBubble();
    }
}
