/*
 * Plots flood water depth over time as a filled area, with gridlines at fractions of the peak
 * depth, time ticks under the chart and a touch-driven marker. setWaterDepths copies the series,
 * works out the vertical scale, the rounded peak and the latest past reading, then invalidates.
 * onDraw turns those values into gridlines, the area path and the marker, and stores xStep for
 * drawMarker. onTouchEvent maps a finger position to an entry index and reports it through
 * ChartListener. Nothing is drawn when the series is empty or its largest height is zero.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldavia.app.model.FlashFloodWaterDepthResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaterDepthChart extends View {

    private Paint linePaint;
    private Paint fillPaint;
    private StaticLayout timeLayout;

    private Path depthPath;

    private int labelOffset;
    private float labelTextSize;
    private String startLabel;
    private String middleLabel;
    private String endLabel;
    private Path labelPath;
    private float labelPadding;
    private int textColor;
    private int lineColor;
    private float strokeWidth;
    /**
     * Horizontal distance between consecutive entries; it is recomputed on each draw and reused by
     * drawMarker and drawTimeLabel.
     */
    float xStep;
    int leftMargin;
    int bottomMargin;
    /**
     * Index of the touched entry. It starts at 0, so while the view is enabled a marker is drawn
     * at the first entry before any touch.
     */
    private int selectedIndex;
    private int fillColor;
    private boolean showNow;
    private float markerX;
    private DashPathEffect dashEffect;
    private float markerSize;
    private String label;
    private boolean noData;

    public interface ChartListener {
        void onNoData();

        void onSelected(int index);

        void onReleased();
    }

    private ChartListener listener;
    private List<FlashFloodWaterDepthResponse.WaterDepth> depths;
    /**
     * Depth in metres that maps to the full chart height. It is always one above the rounded peak,
     * so the area never reaches the top.
     */
    private float depthScale;
    private double maxDepth;
    /**
     * Position of the last entry, in list order, whose time is not after now, or -1 if there is
     * none.
     */
    private int nowIndex;

    public WaterDepthChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        fillPaint = new Paint();
        depthPath = new Path();
        labelPath = new Path();
        depths = new ArrayList<>();
    }

    private void drawMarker(Canvas canvas) {
        fillPaint.reset();
        depthPath.reset();
        markerX = xStep * selectedIndex + leftMargin;

        float halfWidth = markerSize * 2;
        float height = markerSize * 3f;

        // The top triangle points down with its tip on the maxDepth gridline, and the vertical
        // line runs from it to the bottom. The second triangle points up at the zero line.
        float y = getHeight() - (float) (maxDepth / depthScale * (getHeight() - bottomMargin)) - height;
        float y2 = getHeight() - (float) (0 / depthScale * (getHeight() - bottomMargin));

        depthPath.moveTo(markerX - halfWidth, y);
        depthPath.lineTo(markerX + halfWidth, y);
        depthPath.lineTo(markerX, y + height);
        depthPath.close();
        fillPaint.setColor(Color.BLACK);
        fillPaint.setStrokeWidth(markerSize);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(depthPath, fillPaint);
        canvas.drawLine(markerX, y, markerX, getHeight(), fillPaint);

        depthPath.moveTo(markerX - halfWidth, y2 + height);
        depthPath.lineTo(markerX + halfWidth, y2 + height);
        depthPath.lineTo(markerX, y2);
        canvas.drawPath(depthPath, fillPaint);
    }

    private void drawDepthLine(double depth, Canvas canvas, PathEffect pathEffect) {
        String depthStr = String.format("%.1f m", depth);
        float y;

        // Lines deeper than 3 that reach or pass the scale are skipped.
        if (depthScale <= depth && depth > 3) {
            return;
        }
        // Pixels above the bottom: depth 1 with scale 3.5 and 350 px of chart height gives 100.
        y = (float) (depth / depthScale * (getHeight() - bottomMargin));
        if (y > getHeight()) {
            y = getHeight() - 4 * labelTextSize;
        }

        depthPath.reset();
        depthPath.moveTo(leftMargin, getHeight() - y);
        depthPath.lineTo(getWidth(), getHeight() - y);
        linePaint.setAntiAlias(true);
        linePaint.setPathEffect(pathEffect);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(depthPath, linePaint);

        linePaint.reset();
        linePaint.setAntiAlias(true);
        linePaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setColor(textColor);
        linePaint.setLinearText(true);
        linePaint.setSubpixelText(true);
        linePaint.setTextSize(labelTextSize);
        canvas.save();
        canvas.restore();
        linePaint.setColor(Color.BLACK);
        linePaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(depthStr, leftMargin - labelOffset, getHeight() - y - linePaint.descent() + labelTextSize / 2, linePaint);
    }

    private void drawTimeLabel(Canvas canvas, int index, String time) {
        // Ticks are drawn only while showNow is on and a past entry exists.
        if (!showNow || depths.isEmpty() || nowIndex == -1) {
            return;
        }

        linePaint.setPathEffect(dashEffect);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);

        linePaint.setStrokeWidth(strokeWidth);

        fillPaint.setColor(0xff009fe3);
        fillPaint.setStyle(Paint.Style.FILL);

        canvas.save();

        label = time;
        fillPaint.setTextSize(labelTextSize);
        TextPaint textPaint = new TextPaint(fillPaint);
        textPaint.setColor(Color.BLACK);
        // The layout is exactly as wide as the text, so it stays on one line, and the translate
        // below centers it on the tick.
        timeLayout = new StaticLayout(label, textPaint, (int) Math.ceil(Layout.getDesiredWidth(label, textPaint)),
                Layout.Alignment.ALIGN_CENTER, 1f, 0, true);

        // x is relative to leftMargin because onDraw has shifted the canvas. With the canvas
        // lifted by bottomMargin, height + bottomMargin / 4 lands inside the bottom margin band, a
        // quarter of that band below the chart base.
        int x = (int) (xStep * index);
        canvas.drawLine(x, getHeight(), x, getHeight() + bottomMargin / 4, linePaint);
        canvas.translate(x - timeLayout.getWidth() / 2, getHeight() + bottomMargin / 4);
        timeLayout.draw(canvas);
        canvas.restore();
    }

    private void buildLabelPath() {
        fillPaint.setTextSize(labelTextSize);
        labelPath.reset();
        float startLabelWidth = fillPaint.measureText(startLabel);
        float middleLabelWidth = fillPaint.measureText(middleLabel);
        float endLabelWidth = fillPaint.measureText(endLabel);

        // The label shape is a flag: a box as wide as the widest of the three labels plus padding
        // on each side, with its bottom edge extended by 20 percent into a slanted tip.
        float textWidth = Math.max(Math.max(startLabelWidth, middleLabelWidth), endLabelWidth) + 2 * labelPadding;
        float tipWidth = 1.2f * textWidth;
        labelPath.moveTo(0, 0);
        labelPath.lineTo(0, -labelTextSize - fillPaint.descent());

        labelPath.lineTo(textWidth, -labelTextSize - fillPaint.descent());
        labelPath.lineTo(tipWidth, 0);
        labelPath.lineTo(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (noData) {
            return;
        }

        // Everything is lifted by bottomMargin, which leaves room below the chart for the time
        // labels.
        canvas.translate(0, -bottomMargin);

        drawDepthLine(0, canvas, null);
        // Gridlines sit at zero, a third, two thirds and all of maxDepth; a maxDepth of 3 gives
        // lines at 0, 1, 2 and 3.
        double depth = maxDepth / 3d;
        drawDepthLine(depth, canvas, dashEffect);

        depth *= 2;
        drawDepthLine(depth, canvas, dashEffect);

        drawDepthLine(maxDepth, canvas, dashEffect);

        canvas.save();
        canvas.translate(leftMargin, 0);

        if (!noData) {
            // Dividing by the count minus one makes the last entry meet the right edge, and
            // Math.max stops a single entry from dividing by zero. Width 500, leftMargin 50 and 10
            // entries give a step of 50.
            xStep = (getWidth() - leftMargin) / (float) Math.max(1, depths.size() - 1);
            float chartHeight = getHeight() - bottomMargin;
            float baseLine = getHeight() - depths.get(0).floodHeight / depthScale * chartHeight;

            depthPath.reset();
            depthPath.moveTo(0, baseLine);

            fillPaint.setPathEffect(new PathEffect());
            fillPaint.setColor(fillColor);

            for (int i = 1; i < depths.size(); i++) {
                FlashFloodWaterDepthResponse.WaterDepth waterDepth = depths.get(i);
                float y = getHeight() - waterDepth.floodHeight / depthScale * chartHeight;
                depthPath.lineTo(xStep * i, y);
                // Ticks go at entries whose time text ends in 00 or 30. The first entry never gets
                // one because the loop starts at 1.
                if (waterDepth.getTime().endsWith("00") || waterDepth.getTime().endsWith("30")) {
                    drawTimeLabel(canvas, i, waterDepth.getTime());
                }
            }
            depthPath.lineTo(xStep * (depths.size() - 1), getHeight());
            depthPath.lineTo(0, getHeight());
            depthPath.close();

            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(depthPath, fillPaint);

            linePaint.setColor(fillColor);
        }
        canvas.restore();

        if (selectedIndex >= 0 && isEnabled()) {
            drawMarker(canvas);
        }
        // markerX keeps the last value set by drawMarker and is 0 before any marker has been
        // drawn.
        canvas.drawLine(markerX, 0, markerX, getHeight(), linePaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        fillPaint.setTextSize(labelTextSize);
        TextPaint textPaint = new TextPaint(fillPaint);
        textPaint.setColor(0xffffffff);
        if (label == null) {
            return;
        }
        timeLayout = new StaticLayout(label, textPaint, (int) Math.ceil(Layout.getDesiredWidth(label, textPaint)),
                Layout.Alignment.ALIGN_CENTER, 1f, 0, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops a scrolling parent from taking over drags that move the selection.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (!isEnabled()) {
            return true;
        }
        float xUnit;
        int select;
        int width = getWidth() - leftMargin;

        float x = event.getX() - leftMargin;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Touch slots divide the width by the entry count, not by the count minus one as
                // xStep does. Width 450 and 10 entries give 45 px, so x = 100 selects entry 2, and
                // positions outside the chart are clamped to the first or last entry.
                xUnit = width / (float) depths.size();
                select = (int) (x / xUnit);
                if (select >= depths.size()) {
                    select = depths.size() - 1;
                }
                if (select < 0) {
                    select = 0;
                }
                if (select != selectedIndex) {
                    if (listener != null) {
                        listener.onSelected(select);
                    }
                    selectedIndex = select;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onReleased();
                }
                break;
        }
        return true;
    }

    public void setListener(ChartListener listener) {
        this.listener = listener;
    }

    public void setShowNow(boolean showNow) {
        this.showNow = showNow;
    }

    public void setTextSize(float textSize) {
        labelTextSize = textSize;
        buildLabelPath();
    }

    public void setWaterDepths(List<FlashFloodWaterDepthResponse.WaterDepth> depths) {
        this.depths.clear();
        float max = -1;
        long now = System.currentTimeMillis();

        nowIndex = -1;
        maxDepth = 0;
        for (FlashFloodWaterDepthResponse.WaterDepth d : depths) {
            if (max < d.floodHeight) {
                max = d.floodHeight;
            }
            Date date = d.getDateTime();
            if (date != null && date.getTime() <= now) {
                nowIndex = this.depths.size();
            }
            if (d.floodHeight > maxDepth) {
                // The peak is rounded up to whole metres, so 2.3 gives 3; a later 2.8 does not
                // raise it because it is below 3.
                maxDepth = Math.ceil(d.floodHeight);
            }
            this.depths.add(d);
        }
        noData = this.depths.isEmpty() || max == 0;
        // onNoData is called synchronously, so the listener has to be set before the data for it
        // to be notified.
        if (noData) {
            depthScale = 4f;
            if (listener != null) {
                listener.onNoData();
            }
        } else {
            // The scale is the peak rounded up to the next 0.5, with a floor of 1.5, plus one. A
            // peak of 2.3 gives 2.5 + 1 = 3.5, a peak of 0.7 gives 1.5 + 1 = 2.5, and no data
            // gives 5.
            depthScale = (float) Math.max(1.5, Math.ceil(max / 0.5) * 0.5);
        }
        depthScale += 1;
        invalidate();
    }
}
