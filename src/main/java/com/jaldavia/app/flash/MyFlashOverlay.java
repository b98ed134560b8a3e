/*
 * A plain View that plays short strike animations at pixel positions shifted by a shared
 * translation offset, reporting to a Listener as they end. onDraw keeps invalidating while entries
 * remain and removes each one after 500 ms. For the first 250 ms it draws two expanding rings with
 * a growing icon, then only the icon, shrinking. When the last entry is gone it calls
 * onFlashesFinished. The listener and translation must be set before any entry is drawn.
 */
package com.jaldavia.app.flash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jaldavia.app.R;
import com.jaldavia.app.model.Flash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyFlashOverlay extends View {
    /**
     * Static, so one offset is shared by every instance; it is added to each entry's x and y.
     */
    public static Point translation;
    private Paint paint;
    private int radius;
    /**
     * Static and loaded only once, then shared by all instances.
     */
    private static Drawable flashIcon;
    private List<FlashInfo> flashInfos = new ArrayList<>();
    private List<Flash> flashes = new ArrayList<>();
    private Listener listener;

    public MyFlashOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        if (flashIcon == null)
            flashIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_flash_bigger);
        // Twice the strike radius resource; the outer ring grows to twice this value.
        radius = getResources().getDimensionPixelSize(R.dimen.flash_strike_radius) * 2;
        int strokeWidth = (int) getResources().getDimensionPixelSize(R.dimen.flash_range_stroke_width);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (flashInfos.size() == 0) return;
        long currentTime = System.currentTimeMillis();
        for (Iterator<FlashInfo> itr = flashInfos.iterator(); itr.hasNext(); ) {
            FlashInfo flashInfo = itr.next();
            long animationTime = currentTime - flashInfo.startTime;
            // Animation time in units of 250 ms; start times in the future give 0.
            float size = animationTime > 0 ? animationTime / 250f : 0;
            if (size <= 2) {
                boolean stillAlive = true;
                // From 250 to 500 ms, size folds back to 2 minus size, so 375 ms gives 0.5 and a
                // shrinking icon. onFlashExpired is called on every frame drawn in this phase.
                if (size > 1) {
                    stillAlive = false;
                    size = 1 - (size - 1);
                    listener.onFlashExpired(flashInfo.flash);
                }
                int x = flashInfo.x + translation.x;
                int y = flashInfo.y + translation.y;
                if (stillAlive) {
                    canvas.drawCircle(x, y, radius * 2 * size, paint);
                    canvas.drawCircle(x, y, radius * size, paint);
                }
                if (size > 0) {
                    // Icon half-size runs from radius at size 0 to 2x radius at size 1.
                    int s = (int) (radius * (size + 1));
                    flashIcon.setBounds(x - s, y - s, x + s, y + s);
                    flashIcon.draw(canvas);
                }
            } else {
                itr.remove();
            }
        }
        // Keep animating while entries remain; once the list has been emptied, the listener gets
        // the flashes list.
        if (flashInfos.size() > 0) {
            invalidate();
        } else {
            listener.onFlashesFinished(flashes);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTranslation(Point translation) {
        MyFlashOverlay.translation = translation;
    }

    public interface Listener {
        void onFlashExpired(Flash flash);

        void onFlashesFinished(List<Flash> flashes);
    }

    public static class FlashInfo {
        Flash flash;
        int x;
        int y;
        long startTime;
    }

}
