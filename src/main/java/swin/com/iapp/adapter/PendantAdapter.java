/*
 * Shows a list of PendantBean items as rows, each inflated from the item_pendant layout and filled
 * with its image resource and name. The adapter keeps its own list, and setData copies the given
 * items into it and redraws every row. Later changes to the caller's list therefore do not reach
 * the screen until setData is called again. RecyclerView asks onCreateViewHolder for row views and
 * onBindViewHolder to fill each one from the entry at its position.
 */
package swin.com.iapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import swin.com.iapp.R;
import swin.com.iapp.bean.PendantBean;

/**
 * A pendant's image with its name below.
 */
public class PendantAdapter extends RecyclerView.Adapter<PendantAdapter.ViewHolder> {

    private final Context context;
    /**
     * Owned by the adapter and changed only through setData, so getItemCount and onBindViewHolder
     * always read the same snapshot.
     */
    private final List<PendantBean> pendants = new ArrayList<>();

    public PendantAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<PendantBean> data) {
        pendants.clear();
        // A null argument throws here, after the old items have already been cleared.
        pendants.addAll(data);
        // Without this call the RecyclerView keeps drawing the old count and the old rows.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pendant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PendantBean pendant = pendants.get(position);
        holder.imageView.setImageResource(pendant.getPendantRes());
        holder.nameText.setText(pendant.getPendantName());
    }

    @Override
    public int getItemCount() {
        return pendants.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_pendant);
            nameText = itemView.findViewById(R.id.tv_pendant_name);
        }
    }
}
