/*
 * RecyclerView adapter listing alternative values for one detail item. getItemViewType compares
 * each entry with the detail's own value to choose the main layout, and onCreateViewHolder turns
 * the view type into a layout and holder class. Because holders take the listener when they are
 * created, setListener must be called before the list first creates holders.
 */
package com.mibevia.beep.users.alternative;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import com.mibevia.beep.DataItem;
import kotlin.jvm.internal.Intrinsics;
import com.mibevia.beep.R;
import com.mibevia.beep.users.model.DetailItem;

import java.util.ArrayList;

public final class AlternativesAdapter extends RecyclerView.Adapter<AlternativeViewHolder> {

    /**
     * Holds no state and exists only as a shared instance.
     */
    public static final Companion companion = new Companion(null);
    public final ArrayList<DataItem> items;
    public final DetailItem detailItem;
    /**
     * Read only in onCreateViewHolder, so changing it later affects newly created holders only.
     */
    public ItemClickListener listener;

    public AlternativesAdapter(ArrayList<DataItem> items, DetailItem detailItem) {
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(detailItem, "detailItem");
        this.detailItem = detailItem;
        // Copies the list, so later changes to the caller's list do not show up here.
        this.items = new ArrayList<>(items);
    }

    @Override
    public void onBindViewHolder(AlternativeViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Position must be within the copied list, or get throws IndexOutOfBoundsException.
        DataItem item = this.items.get(position);
        Intrinsics.checkNotNullExpressionValue(item, "get(...)");
        holder.bind(item, position);
    }

    @Override
    public AlternativeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AlternativeViewHolder viewHolder;
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Type 1 uses the main layout, type 3 uses the add row whose tap calls onAddClicked, and
        // any other value, such as 2, uses the plain layout.
        if (viewType == 1) {
            viewHolder = new AlternativeViewHolder(parent, R.layout.alternatives_item_main, listener);
        } else if (viewType != 3) {
            viewHolder = new AlternativeViewHolder(parent, R.layout.alternatives_item, listener);
        } else {
            viewHolder = new NewAlternativeViewHolder(parent, R.layout.alternatives_item_new, listener);
        }
        return viewHolder;
    }

    public final void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Matches by value only, so every entry equal to the detail value uses the main layout; an
        // email's detail value is its row id (email_id), so an email is matched by its id.
        DataItem item = this.items.get(position);
        // Example: a phone entry with value "555" gets key "555", and an email entry with id 7
        // gets key "7".
        String key = item.getMimeType() == DetailItem.MimeType.EMAIL ? String.valueOf(item.getId()) : item.getValue();
        // areEqual treats two nulls as equal and fails safely when only one side is null.
        if (Intrinsics.areEqual(key, this.detailItem.getData().getValue())) {
            return 1;
        }
        return 2;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Rows report taps here: the add row calls onAddClicked, and other rows call onItemSelected
     * with their bound position.
     */
    public interface ItemClickListener {
        void onAddClicked();

        void onItemSelected(int position);
    }
}
