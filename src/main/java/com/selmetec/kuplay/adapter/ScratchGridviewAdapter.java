/*
 * List adapter that shows one coloured number cell for each entry of the given positions list.
 * Each cell is a plain TextView, reused when the grid passes one back, and its colour comes from
 * the number. The constructor stores the list as given.
 */
package com.selmetec.kuplay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The scratch card's nine cells; each shows the picture picked by its position number (1 to 81).
 * The pictures are plain placeholders: a colour chosen by the number, with the number on it.
 */
public class ScratchGridviewAdapter extends BaseAdapter {

    /**
     * Six fixed ARGB colours; a number picks one by its remainder.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00897B};

    private final Context context;
    private final List<Integer> positions;

    public ScratchGridviewAdapter(Context context, List<Integer> positions) {
        this.context = context;
        this.positions = positions;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public Object getItem(int position) {
        return positions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int number = positions.get(position);
        // 80 dp in pixels: a density of 2.0 gives 160.
        int size = (int) (80 * context.getResources().getDisplayMetrics().density);
        cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        cell.setTextSize(20);
        cell.setText(String.valueOf(number));
        // Number 7 gives 7 % 6 = 1, the second colour.
        cell.setBackgroundColor(COLORS[number % COLORS.length]);
        return cell;
    }
}
