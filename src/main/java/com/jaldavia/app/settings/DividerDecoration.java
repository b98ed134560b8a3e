/*
 * Draws a one-density-pixel line under each row of a chosen view type in a RecyclerView.
 * getItemOffsets reserves that line's height below each matching row, and onDraw paints the line
 * into that gap for each visible matching row. Both methods rely on the same lineWidth and
 * dividerViewType.
 */
package com.jaldavia.app.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldavia.app.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int lineWidth;

    private int dividerViewType;

    private Paint paint;

    public DividerDecoration(Context context, int dividerViewType) {
        super();
        paint = new Paint();
        this.dividerViewType = dividerViewType;

        // One dip is converted to pixels and truncated to an int, e.g. density 2.625 gives 2 px.
        // The same value is used for the reserved gap and the stroke width.
        lineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

        paint.setColor(ContextCompat.getColor(context, R.color.list_divider));
        paint.setStrokeWidth(lineWidth);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reset first so rows of any other type get no offset.
        outRect.set(0, 0, 0, 0);

        int itemViewType = parent.getChildViewHolder(view).getItemViewType();
        if (itemViewType == dividerViewType) {
            outRect.set(0, 0, 0, lineWidth);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Requires a LinearLayoutManager; any other layout manager makes this cast fail.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            RecyclerView.ViewHolder viewHolder = parent.findViewHolderForLayoutPosition(i);
            if(viewHolder != null && viewHolder.getItemViewType() == dividerViewType) {
                // save and restore keep the translation to the row's bottom from shifting later
                // lines or other drawing on this canvas.
                c.save();
                c.translate(0, viewHolder.itemView.getBottom());
                c.drawLine(0, 0, viewHolder.itemView.getWidth(), 0, paint);
                c.restore();
            }
        }

        super.onDraw(c, parent, state);
    }
}
