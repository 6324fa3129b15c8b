package swin.com.iapp.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid that, inside a scrolling parent, measures all its rows: its height is the sum of the
 * tallest cell of each row.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY || getItemCount() == 0) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthSpec);
        int cellWidthSpec = View.MeasureSpec.makeMeasureSpec(width / getSpanCount(), View.MeasureSpec.EXACTLY);
        int height = 0;
        for (int row = 0; row * getSpanCount() < state.getItemCount(); row++) {
            int rowHeight = 0;
            for (int i = row * getSpanCount(); i < Math.min(state.getItemCount(), (row + 1) * getSpanCount()); i++) {
                View cell = recycler.getViewForPosition(i);
                ViewGroup.LayoutParams lp = cell.getLayoutParams();
                cell.measure(cellWidthSpec, ViewGroup.getChildMeasureSpec(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lp.height));
                rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
                recycler.recycleView(cell);
            }
            height += rowHeight;
        }
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }
}
