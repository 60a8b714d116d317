/*
 * Shows each merge item's contact name with a checkbox and writes the box's state straight back
 * into that item's merged flag. The list given to setItems therefore ends up holding the user's
 * choices.
 */
package com.mibevia.beep;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** The unmerge screen's list: a contact per row, checked while it stays merged. */
public class UnmergeAdapter extends RecyclerView.Adapter<UnmergeAdapter.Holder> {
    private ArrayList<MergeItem> items = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy, so the ticks land in the caller's items; no
     * change notification is sent from here.
     */
    public void setItems(ArrayList<MergeItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends BaseViewHolder {
        private final TextView name = findView(R.id.name);
        private final CheckBox box = findView(R.id.statusBox);
        private MergeItem item;

        Holder(ViewGroup parent) {
            super(parent, R.layout.selectable_contact);
            box.setOnCheckedChangeListener((button, checked) -> {
                if (item != null) {
                    item.merged = checked;
                }
            });
        }

        void bind(MergeItem item) {
            // The item is cleared before setChecked because setChecked fires the listener.
            // Otherwise, when a recycled row is rebound, the new item's state would be written
            // into the item that row showed before.
            this.item = null;
            name.setText(item.contactEntry.getName());
            box.setChecked(item.merged);
            this.item = item;
        }
    }
}
