/*
 * Draws lightning strikes and an optional user position on an osmdroid map, animating each strike
 * from when it is due until it fades out. Callers feed strikes through addFlash, set the user
 * position with setLocation, and can mark the closest strike with selectNearest and read its
 * distance with getNearestDistance. On every draw call the user position is drawn first, with an
 * optional crosshair and distance rings, then the strike list is walked. That walk prunes expired
 * strikes and draws the rest with a scale-in, expanding rings and a fade-out. Each frame then asks
 * for the next redraw: fast while anything animates, otherwise about once a second.
 */
package com.jaldavia.app.flash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.core.view.ViewCompat;

import com.jaldavia.app.R;
import com.jaldavia.app.util.UnitsUtil;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class FlashOverlay extends Overlay {

    /**
     * Drives the strike icon scale-in; the overshoot lets the icon briefly dip below its resting
     * size before settling.
     */
    private final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(1.2f);
    /**
     * With factor 1.0 this returns t squared, so the expanding strike rings speed up and fade
     * faster toward the end.
     */
    private final Interpolator accelerateInterpolator = new AccelerateInterpolator(1.0f);
    private GeoPoint location = null;
    private List<Flash> flashes = new ArrayList<>(128);
    /**
     * Reused pixel buffer: it holds the user position while rings are drawn, then each strike's
     * position in turn.
     */
    private Point screenPoint = new Point();
    private Paint paint = new Paint();
    private Path ringPath = new Path();
    private Path crosshairPath = new Path();
    /**
     * Output array for Location.distanceBetween; only index 0, the distance in metres, is read.
     */
    private float[] distanceResult = new float[1];
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    // Settings
    private boolean showRangeRings = false;
    private boolean showCrosshair = false;
    /**
     * Kept in descending order, because draw stops at the first ring too small to show, which also
     * skips every smaller one.
     */
    private final static int[] rangeKm = {50, 30, 10};
    private float strikeRadius;
    private final int rangeStrokeWidth;
    private final int labelRadius;
    private final Drawable strikeIcon;
    private final int pointerRadius;
    private final float pointerStroke;
    private final float distanceTextSize;
    private final int distanceTextColor;
    private final int pointerColor;
    private Flash nearestFlash;

    public FlashOverlay(Context context) {
        super(context);
        new SparseBooleanArray(256);
        strikeRadius = context.getResources().getDimensionPixelSize(R.dimen.flash_strike_radius);
        rangeStrokeWidth = (int) context.getResources().getDimensionPixelSize(R.dimen.flash_range_stroke_width);
        labelRadius = context.getResources().getDimensionPixelSize(R.dimen.flash_distance_label_radius);
        strikeIcon = context.getResources().getDrawable(R.drawable.ic_flash_strike);
        pointerRadius = context.getResources().getDimensionPixelSize(R.dimen.location_pointer_radius);
        pointerStroke = context.getResources().getDimension(R.dimen.location_pointer_stroke);
        distanceTextSize = context.getResources().getDimension(R.dimen.flash_distance_text_size);
        distanceTextColor = context.getResources().getColor(R.color.flash_distance_text_color);
        pointerColor = context.getResources().getColor(R.color.location_pointer);

        initCrosshair();
    }

    private void initCrosshair() {
        // Builds the crosshair in a pointerRadius-square box centred at half: a circle of radius
        // pointerRadius/4 plus four ticks from that circle out to pointerRadius/2. Integer
        // division applies, so pointerRadius 30 gives half 15 and tick ends 7 and 15 pixels out.
        final float half = pointerRadius / 2;

        crosshairPath.reset();
        crosshairPath.addCircle(half, half, pointerRadius / 4, Path.Direction.CW);
        //  top bottom left right
        crosshairPath.moveTo(half, half - pointerRadius / 4);
        crosshairPath.lineTo(half, half - pointerRadius / 2);
        crosshairPath.moveTo(half, half + pointerRadius / 4);
        crosshairPath.lineTo(half, half + pointerRadius / 2);
        crosshairPath.moveTo(half - pointerRadius / 4, half);
        crosshairPath.lineTo(half - pointerRadius / 2, half);
        crosshairPath.moveTo(half + pointerRadius / 4, half);
        crosshairPath.lineTo(half + pointerRadius / 2, half);
    }

    /**
     * Strokes the same path twice, black at double width and then in the pointer colour, so the
     * crosshair has a dark outline on any map background.
     */
    private void drawCrosshair(Canvas canvas) {

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(pointerStroke * 2);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(crosshairPath, paint);

        paint.setStrokeWidth(pointerStroke);
        paint.setColor(pointerColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(crosshairPath, paint);
    }

    /**
     * Clears every selection flag and then, if a user position is known, marks the strike with the
     * smallest distance. With an empty list nearestFlash keeps its previous value.
     */
    public void selectNearest(boolean update){
        // flashes
        for(Flash flash : flashes){
            flash.selected = false;
        }
        // location
        if(location == null){
            return;
        }
        Flash nearest = null;
        for(Flash f : flashes){
            // Distances are cached per strike; update forces a recompute, needed after the user
            // position has changed.
            if(f.distance == null || update){
                Location.distanceBetween(f.location.getLatitude(), f.location.getLongitude(), location.getLatitude(), location.getLongitude(), distanceResult);
                f.distance = distanceResult[0];
            }
            if(nearest == null || f.distance < nearest.distance){
                nearest = f;
            }
        }
        if(nearest != null){
            nearest.selected = true;
            nearestFlash = nearest;
        }
    }

    public void setCrosshairVisible(boolean visible) {
        this.showCrosshair = visible;
    }

    public void setRangeRingsVisible(boolean visible) {
        this.showRangeRings = visible;
    }

    /**
     * Does not touch cached strike distances; call selectNearest(true) afterwards to refresh them.
     */
    public void setLocation(double lat, double lon) {
        location = new GeoPoint(lat, lon);
    }

    @Override
    protected void draw(Canvas canvas, final MapView mapView, boolean shadow) {
        // Only the non-shadow pass draws anything.
        if(shadow){
            return;
        }

        final Projection proj = mapView.getProjection();

        BoundingBoxE6 boundingBox = mapView.getProjection().getBoundingBox();

        if(location != null){
            proj.toPixels(location, screenPoint);
            if(showCrosshair){
                canvas.save();
                canvas.translate(screenPoint.x - pointerRadius / 2, screenPoint.y - pointerRadius / 2);
                drawCrosshair(canvas);
                canvas.restore();
            }

            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(rangeStrokeWidth);
            paint.setStyle(Paint.Style.STROKE);

            if(showRangeRings){
                for(int km : rangeKm){
                    float radius = proj.metersToEquatorPixels(km * 1000);
                    // Stops once a ring would be smaller than five stroke widths on screen, so
                    // rings never pile up when zoomed far out.
                    if(radius < rangeStrokeWidth * 5){
                        break;
                    }
                    paint.setShader(null);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(screenPoint.x, screenPoint.y, radius, paint);

                    ringPath.reset();
                    ringPath.moveTo(screenPoint.x, screenPoint.y);
                    ringPath.addCircle(screenPoint.x, screenPoint.y, radius, Path.Direction.CW);

                    // Labels only at zoom above 9, or at exactly 9 while the map is not animating.
                    if(mapView.getZoomLevel() > 9 || (mapView.getZoomLevel() == 9 && !mapView.isAnimating())){
                        canvas.save();
                        // Clipping out the ring's interior leaves only the part of the label disc
                        // that lies outside the circle, so the badge sits on top of the ring.
                        canvas.clipPath(ringPath, Region.Op.DIFFERENCE);

                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(screenPoint.x, screenPoint.y - radius - labelRadius / 4, labelRadius, paint);

                        canvas.restore();

                        // The km value is converted to the current distance unit and cut to a
                        // whole number for display.
                        final String label = (int) UnitsUtil.distanceUnit.convert(km) + "";
                        textPaint.setTextSize(distanceTextSize);
                        textPaint.setFakeBoldText(true);
                        final float labelWidth = textPaint.measureText(label);

                        textPaint.setColor(distanceTextColor);
                        textPaint.setShadowLayer(2, 0, 0, Color.LTGRAY);

                        canvas.drawText(label, screenPoint.x - labelWidth / 2, screenPoint.y - radius - labelRadius / 2 + (distanceTextSize / 2), textPaint);
                    }
                }
            }
        }

        // Set when any strike is waiting, animating or fading, which decides how soon the next
        // frame is requested.
        boolean timedRedraw = false;
        for(int i = 0; i < flashes.size(); ++i){
            Flash flash = flashes.get(i);
            // A strike lives 40 s counted from its due time plus twice its jitter; after that it
            // is removed, and i-- keeps the next element from being skipped.
            if(SystemClock.elapsedRealtime() - flash.time - 2 * flash.delay > 40000){
                flashes.remove(i--);
                continue;
            }

            // Off-screen strikes are not drawn but still expire through the check above.
            if(boundingBox.contains(flash.location)){

                proj.toPixels(flash.location, screenPoint);

                // Negative while the strike's due time plus jitter has not yet arrived; the strike
                // stays hidden, but redraws keep running until it appears.
                long animationProgress = SystemClock.elapsedRealtime() - flash.time - flash.delay;

                if(animationProgress < 0){
                    // wait for it...
                    timedRedraw = true;
                    continue;
                }

                float scaleFactor = 1.0f;

                // icon scale animation
                if(animationProgress <= 750){
                    float themedProgress = (float) animationProgress / 750.0f;
                    // Shrinks from 2.8x at progress 0 to 1.0x at 750 ms; the overshoot briefly
                    // takes it below 1.0 before it settles.
                    scaleFactor = 1 + 1.8f - 1.8f * overshootInterpolator.getInterpolation(themedProgress);
                    timedRedraw = true;
                }

                // scaled size
                int baseWidth = (int) (strikeIcon.getIntrinsicWidth() * scaleFactor);
                int baseHeight = (int) (strikeIcon.getIntrinsicHeight() * scaleFactor);

                // fading
                if(SystemClock.elapsedRealtime() - flash.time - 2 * flash.delay > 30000){
                    // Fades linearly over the last 10 s; for example, 35 s of age gives (1 - 0.5)
                    // * 255 = 127. If alpha reaches 0, the strike is removed early.
                    int alpha = (int) ((1.0f - ((SystemClock.elapsedRealtime() - flash.time - 2 * flash.delay - 30000) / 10000f)) * 255);
                    if(alpha <= 0){
                        flashes.remove(i--);
                        continue;
                    }
                    strikeIcon.setAlpha(alpha);
                    timedRedraw = true;
                }
                else{
                    strikeIcon.setAlpha(255);
                }

                // draw icon
                canvas.save();
                // Centres the scaled icon on the strike's screen point.
                canvas.translate(screenPoint.x - baseWidth / 2, screenPoint.y - baseHeight / 2);
                strikeIcon.setBounds(0,0, baseWidth, baseHeight);
                strikeIcon.draw(canvas);
                canvas.restore();

                // draw expanding rings
                if(animationProgress <= 850 && animationProgress >= 350){
                    // Rings run from 350 to 850 ms with t = (p - 350) / 450. At p = 575, t² =
                    // 0.25, so the radius is 1.5x strikeRadius and alpha 144. Past 800 ms, t
                    // exceeds 1, alpha goes negative and the check below skips drawing.
                    float radius = strikeRadius + accelerateInterpolator.getInterpolation((float) (animationProgress - 350) / 450.0f) * strikeRadius * 2;
                    int radiusAlpha =(int) (192 - accelerateInterpolator.getInterpolation((float) (animationProgress - 350) / 450.0f) * 192);
                    if(radiusAlpha > 0){
                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(rangeStrokeWidth);
                        paint.setAlpha(radiusAlpha);
                        canvas.drawCircle(screenPoint.x, screenPoint.y, radius, paint);
                        canvas.drawCircle(screenPoint.x, screenPoint.y, radius / 2, paint);
                    }

                    timedRedraw = true;
                }
            }
        }

        // Frame-rate redraws are skipped while the map animates, since the map is already
        // redrawing then.
        if(timedRedraw){
            if(!mapView.isAnimating()){
                ViewCompat.postInvalidateOnAnimation(mapView);
            }
        }
        else{
            // Idle redraw once a second, so expiry and fading still advance when nothing animates.
            mapView.postInvalidateDelayed(1000);
        }
    }

    /**
     * The distance is cached right away if a user position is known; otherwise selectNearest fills
     * it in later.
     */
    public void addFlash(double latitude, double longitude, long delay) {
        Flash flash = new Flash(latitude, longitude, delay);
        if(location != null){
            Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distanceResult);
            flash.distance = distanceResult[0];
        }
        flashes.add(flash);
    }

    /**
     * Returns 0 when no nearest strike has been selected yet.
     */
    public float getNearestDistance(){
        if(nearestFlash == null){
            return 0f;
        }
        return nearestFlash.distance;
    }

    /**
     * One strike on the map: its position, when it is due, a cached distance to the user and
     * whether it is the selected nearest strike.
     */
    private static class Flash {

        public IGeoPoint location;
        private final long delay;

        public long time;
        public Float distance;
        public boolean selected;

        public Flash(double latitude, double longitude, long delay) {
            this.location = new GeoPoint(latitude, longitude);
            // time is offset by the given delay, while the delay field holds a separate random
            // jitter of 0 to 1250 ms that draw adds on top.
            this.time = SystemClock.elapsedRealtime() + delay;
            this.delay = (long) (Math.random() * 1250);
        }
    }
}
