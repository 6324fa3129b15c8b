/*
 * Clickable list of folders and files for RecyclerView. Rows come from a copied list of
 * FloderFileBean. Each bind sets the name, the icon and a click handler that reports the bean's
 * name, path and folder flag.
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
import swin.com.iapp.bean.FloderFileBean;

/**
 * Folders and files, each with its own icon; a tap hands the row to the listener.
 */
public class FileListAdapter2 extends RecyclerView.Adapter<FileListAdapter2.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(String name, String path, boolean isFloder);
    }

    private final Context context;
    private final List<FloderFileBean> items = new ArrayList<>();
    /**
     * Read at click time, so a listener set after binding still gets clicks; while it is null,
     * taps are ignored.
     */
    private OnItemClickListener listener;

    public FileListAdapter2(Context context) {
        this.context = context;
    }

    public void setData(List<FloderFileBean> data) {
        items.clear();
        // Copied, so later edits to the caller's list don't show.
        items.addAll(data);
        // Rebinds every row.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_floder_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured on each bind, so a click reports the row's current item.
        final FloderFileBean item = items.get(position);
        holder.nameText.setText(item.getFileName());
        // The folder flag chooses the folder drawable or the file drawable.
        holder.iconView.setImageResource(item.isFloder() ? R.drawable.ic_floder : R.drawable.ic_file);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the bean's fields, not the bean itself.
                    listener.onItemClick(item.getFileName(), item.getFilePath(), item.isFloder());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        final ImageView iconView;
        final TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            nameText = itemView.findViewById(R.id.tv_name);
        }
    }
}
