package com.jaldavia.app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Slides the attached view upward as content scrolls up. Downward scrolling is not handled here.
 */
@SuppressWarnings("unused")
public class FavoritesScrollingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {
    public FavoritesScrollingBehavior() {
        super();
    }

    public FavoritesScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout, ViewGroup container, View child) {
        return super.onDependentViewChanged(coordinatorLayout, container, child);
    }

    /**
     * Accepts every nested scroll, on either axis.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, ViewGroup child, View directTargetChild, View target, int nestedScrollAxes) {
        return true;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, ViewGroup child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, ViewGroup child, View target, int dx, int dy, int[] consumed) {
        if (dy > 0) { // scrolling up
            if (child.getTranslationY() <= -child.getHeight()) {
                return;
            }

            // Each call moves the offset further by this dy, capped so the total never exceeds the
            // view height. E.g. dy 30 on a 200 px view at rest gives translation -30, and those 30 px
            // are consumed so the scrolling view does not also move by them.
            int reservedScroll = Math.min(dy, (int) (child.getHeight() + child.getTranslationY()));
            child.setTranslationY(child.getTranslationY() - reservedScroll);
            consumed[1] = reservedScroll;
        } else if (dy < 0 && child.getTranslationY() < 0) { // scrolling down: the view slides back in
            child.setTranslationY(Math.min(0f, child.getTranslationY() - dy));
        }
    }
}
