/*
 * FrameLayout that treats its first child whose horizontal gravity resolves to RIGHT, after
 * start/end are resolved for the layout direction, as a drawer. One float, offset, from 0 to 1,
 * drives both the drawer's horizontal translation and the scrim drawn over the other children.
 * open, close and toggle animate offset with a ValueAnimator, and each frame goes through
 * setOffset, which moves the drawer, tells the listener and redraws. targetOffset records where
 * the latest slide is heading, so toggle can reverse a slide in progress.
 */
package com.jaldavia.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose child laid out with an end (right) gravity is a drawer that slides in from the
 * right edge. The other children are the content, dimmed by the scrim colour as the drawer opens.
 */
public class DrawerLayout extends FrameLayout {

    /**
     * The listener only ever receives STATE_IDLE and STATE_SETTLING.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SETTLING = 2;

    /**
     * Every slide takes this long, whether it starts from an end or from mid-way.
     */
    private static final long SLIDE_DURATION_MS = 250;

    /**
     * Told about the drawer's movement: slide offsets from 0 (closed) to 1 (open), state changes,
     * and the ends of opening and closing.
     */
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;
    /**
     * Black at alpha 0x99; drawChild scales that alpha by offset.
     */
    private int scrimColor = 0x99000000;
    /**
     * Current position, 0 closed and 1 open, changed only through setOffset.
     */
    private float offset = 0f;
    /**
     * Where the latest slideTo call aims, set even when no animation ends up running.
     */
    private float targetOffset = 0f;
    /**
     * The running or last slide; slideTo cancels it before starting another.
     */
    private ValueAnimator animator;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    public boolean isOpen(View drawerView) {
        // True only once an opening slide has reached 1; it stays false while the drawer is still
        // opening.
        return drawerView == findDrawer() && offset >= 1f;
    }

    public void open(View drawerView) {
        // Any view other than the drawer is ignored.
        if (drawerView == findDrawer()) {
            slideTo(1f);
        }
    }

    public void close(View drawerView) {
        if (drawerView == findDrawer()) {
            slideTo(0f);
        }
    }

    /**
     * Closes an open (or opening) drawer, else opens it.
     */
    public void toggle() {
        // Checks targetOffset rather than offset, so a toggle during an opening slide closes the
        // drawer again.
        slideTo(targetOffset >= 1f ? 0f : 1f);
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
            // For example, Gravity.END resolves to RIGHT in a left-to-right layout, but to LEFT in
            // a right-to-left one, where the child is then treated as content.
            int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (gravity != LayoutParams.UNSPECIFIED_GRAVITY && horizontal == Gravity.RIGHT) {
                return child;
            }
        }
        // With no drawer, open, close, toggle and slideTo do nothing and no scrim is drawn.
        return null;
    }

    private void slideTo(final float targetOffset) {
        final View drawer = findDrawer();
        if (drawer == null) {
            return;
        }
        // Stored before the early return below, so toggle sees the new aim even when the drawer is
        // already there.
        this.targetOffset = targetOffset;
        if (animator != null) {
            // Cancelling fires onAnimationCancel and then onAnimationEnd on the old animator. Its
            // cancelled flag keeps it from snapping to its old target or reporting opened or
            // closed.
            animator.cancel();
        }
        // Already at the target: the old slide is stopped and no IDLE, opened or closed callback
        // is sent.
        if (offset == targetOffset) {
            return;
        }
        // Starts from the current offset, so reversing mid-way, for example from 0.4 back to 0,
        // still takes the full SLIDE_DURATION_MS.
        animator = ValueAnimator.ofFloat(offset, targetOffset);
        animator.setDuration(SLIDE_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset(drawer, (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per animator, so each slide tracks only its own cancellation.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Sets the exact target in case the last animated frame fell short of it.
                setOffset(drawer, targetOffset);
                if (listener != null) {
                    // IDLE is reported before onDrawerOpened or onDrawerClosed.
                    listener.onDrawerStateChanged(STATE_IDLE);
                    if (targetOffset >= 1f) {
                        listener.onDrawerOpened(drawer);
                    } else {
                        listener.onDrawerClosed(drawer);
                    }
                }
            }
        });
        if (listener != null) {
            // SETTLING is sent before the first frame. A slide cut short by a new one is followed
            // by a second SETTLING with no IDLE in between.
            listener.onDrawerStateChanged(STATE_SETTLING);
        }
        animator.start();
    }

    private void setOffset(View drawer, float newOffset) {
        offset = newOffset;
        applyOffset(drawer);
        if (listener != null) {
            listener.onDrawerSlide(drawer, newOffset);
        }
        invalidate();
    }

    /**
     * Closed, the drawer sits just past the right edge; open, at its laid-out place.
     */
    private void applyOffset(View drawer) {
        // The shift is the gap from the drawer's left edge to this layout's right edge. For
        // example, with width 1080 and drawer left 780, offset 0 gives 300 (just past the edge),
        // 0.5 gives 150 and 1 gives 0.
        drawer.setTranslationX((1f - offset) * (getWidth() - drawer.getLeft()));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View drawer = findDrawer();
        if (drawer != null) {
            // Reapplied after every layout pass, since the width or the drawer's left edge may
            // have changed while offset did not.
            applyOffset(drawer);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The scrim is painted right after each non-drawer child, so the drawer itself is never
        // dimmed.
        boolean result = super.drawChild(canvas, child, drawingTime);
        View drawer = findDrawer();
        if (child != drawer && drawer != null && offset > 0f && Color.alpha(scrimColor) > 0) {
            // For example, scrim alpha 0x99 (153) at offset 0.5 gives alpha 76, with the colour's
            // RGB bits kept.
            int alpha = (int) (Color.alpha(scrimColor) * offset);
            canvas.drawColor((alpha << 24) | (scrimColor & 0x00FFFFFF));
        }
        return result;
    }
}
