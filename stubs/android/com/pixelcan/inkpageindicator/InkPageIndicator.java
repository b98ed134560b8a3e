// Stand-in for com.pixelcan:inkpageindicator (not on Maven Central): a row of page dots for a ViewPager, the selected one filled.
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws one dot per adapter page and fills the one last passed to onPageSelected; while a page
 * scrolls nothing moves between the dots, unlike the library's indicator, which animates ink from
 * dot to dot.
 */
public class InkPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotGap;
    private ViewPager viewPager;
    private int pageCount;
    private int currentPage;

    private final DataSetObserver pageCountObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updatePageCount();
        }
    };

    public InkPageIndicator(Context context) {
        this(context, null);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InkPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sizes and colours here are fixed at 4 dp radius, 8 dp gap and white; the attrs are never
        // read, unlike the library, which takes dot size, gap and colours from layout attributes.
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        dotGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        unselectedPaint.setColor(0x80FFFFFF);
        selectedPaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            try {
                adapter.registerDataSetObserver(pageCountObserver);
            } catch (IllegalStateException alreadyRegistered) {
                // the same adapter was handed over again
            }
        }
        currentPage = viewPager.getCurrentItem();
        updatePageCount();
    }

    private void updatePageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        pageCount = adapter != null ? adapter.getCount() : 0;
        // a single page needs no indicator
        setVisibility(pageCount > 1 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + pageCount * 2 * dotRadius + Math.max(0, pageCount - 1) * dotGap);
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * dotRadius);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        float rowWidth = pageCount * 2 * dotRadius + (pageCount - 1) * dotGap;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + dotRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(x, y, dotRadius, i == currentPage ? selectedPaint : unselectedPaint);
            x += 2 * dotRadius + dotGap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
