/*
 * Checkable list of names for RecyclerView. The selection is kept in a set of names, apart from
 * the rows, so it survives rebinding and list refreshes. Callers read it with getSelectedItems and
 * reset it with clearSelection.
 */
package swin.com.iapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swin.com.iapp.R;

/**
 * File names with a check state each; a tap on a row selects or unselects it.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    private final Context context;
    private final List<String> names = new ArrayList<>();
    /**
     * Keyed by name, so duplicate names share one check state.
     */
    private final Set<String> selected = new HashSet<>();

    public FileListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> data) {
        names.clear();
        // Copies the given list; later changes to the caller's list don't reach the adapter.
        names.addAll(data);
        // Drops selections whose names are no longer listed.
        selected.retainAll(names);
        notifyDataSetChanged();
    }

    /** The selected names, in list order. */
    public List<String> getSelectedItems() {
        List<String> items = new ArrayList<>();
        for (String name : names) {
            // A duplicated selected name appears once for each occurrence.
            if (selected.contains(name)) {
                items.add(name);
            }
        }
        return items;
    }

    public void clearSelection() {
        selected.clear();
        // Redraws all rows, so every box shows unchecked.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file_check, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final String name = names.get(position);
        holder.nameText.setText(name);
        // Rows are recycled, so the box is set from the set on every bind.
        holder.checkBox.setChecked(selected.contains(name));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the name wasn't selected, and add then selects it, so
                // one tap toggles the row.
                if (!selected.remove(name)) {
                    selected.add(name);
                }
                // Updates this row only, without notifying the adapter.
                holder.checkBox.setChecked(selected.contains(name));
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_select);
            nameText = itemView.findViewById(R.id.tv_name);
        }
    }
}
