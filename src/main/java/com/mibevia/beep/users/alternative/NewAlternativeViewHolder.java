/*
 * Holder for the add row, reusing the parent's layout setup but changing what a tap does. Its tap
 * calls onAddClicked rather than onItemSelected, and bind ignores the data item and leaves the
 * inherited position unchanged.
 */
package com.mibevia.beep.users.alternative;

import android.view.View;
import android.view.ViewGroup;

import com.mibevia.beep.DataItem;
import kotlin.jvm.internal.Intrinsics;

public final class NewAlternativeViewHolder extends AlternativeViewHolder {

    public NewAlternativeViewHolder(ViewGroup viewGroup, int resource, AlternativesAdapter.ItemClickListener listener) {
        super(viewGroup, resource, listener);
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");
        // Replaces the click listener set by the parent constructor, so only the add callback
        // fires.
        itemView.setOnClickListener(v -> dispatchClick(listener, v));
    }

    /**
     * Skips the callback when no listener was given.
     */
    public static final void dispatchClick(AlternativesAdapter.ItemClickListener listener, View view) {
        if (listener != null) {
            listener.onAddClicked();
        }
    }

    @Override
    public void bind(DataItem dataItem, int position) {
        Intrinsics.checkNotNullParameter(dataItem, "dataItem");
    }
}
