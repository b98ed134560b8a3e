/*
 * Draws a shadow drawable across the full width just below an anchor view, but only on platform
 * versions before Lollipop; on later versions setShadow changes nothing. setShadow stores the
 * drawable and anchor, onSizeChanged marks the shadow bounds as stale, and draw recomputes them on
 * its next pass before painting the shadow over the children.
 */
package com.jaldavia.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Linear layout with additional functionality to draw a shadow inside its bounds.
 * The shadow will not cast outside the bounds of this {@link ShadowLinearLayout}.
 */
public class ShadowLinearLayout extends LinearLayout {

    private Drawable shadowDrawable;
    private boolean pendingBoundsUpdate;
    private View anchorView;
    private Rect canvasBounds = new Rect();

    public ShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShadow(int resource, View anchor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (resource != 0) {
                shadowDrawable = getResources().getDrawable(resource);
                anchorView = anchor;
                // Layouts skip their own drawing by default; clearing this flag makes the
                // framework call draw so the shadow gets painted, and a zero resource turns it off
                // again.
                setWillNotDraw(false);
            } else {
                shadowDrawable = null;
                anchorView = null;
                setWillNotDraw(true);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (shadowDrawable != null) {
            if (pendingBoundsUpdate) {
                // The shadow's top edge sits at the anchor's bottom, so an anchor height of 120
                // and an intrinsic height of 8 give a band from 120 to 128.
                shadowDrawable.setBounds(0, anchorView.getHeight(),
                        getWidth(), anchorView.getHeight() + shadowDrawable.getIntrinsicHeight());
                pendingBoundsUpdate = false;
            }

            canvas.save();
            canvas.getClipBounds(canvasBounds);
            // Shifting by the clip's left edge keeps the shadow aligned with the left side of the
            // area currently being drawn.
            canvas.translate(canvasBounds.left, 0);
            shadowDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (shadowDrawable != null) {
            pendingBoundsUpdate = true;
        }
    }
}
