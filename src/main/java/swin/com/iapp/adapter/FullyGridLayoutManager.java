/*
 * GridLayoutManager subclass that adds no behaviour of its own; its constructor passes span count,
 * orientation and reverse layout straight to GridLayoutManager.
 */
package swin.com.iapp.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid that, inside a scrolling parent, measures all its rows: its height is the sum of the
 * tallest cell of each row. GridLayoutManager's auto-measure (recyclerview 28) does this itself.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
