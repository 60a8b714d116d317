/*
 * Row view for a contact that may be a duplicate. A checkbox toggles the item's selection and asks
 * the adapter to redraw the row. Binding sets the checkbox, text colour and background from the
 * item's selected flag and group index.
 */
package com.mibevia.beep;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.mibevia.beep.users.main.UserViewHolder;

public final class SelectableContactViewHolder extends UserViewHolder {

    public final View container;
    public final CheckBox statusBox;
    /**
     * Set while bind runs, so that setChecked firing the listener neither writes back to the item
     * nor triggers notifyItemChanged during binding.
     */
    public boolean isBinding;
    public DuplicateContact item;

    public SelectableContactViewHolder(ViewGroup viewGroup, DuplicatesAdapter adapter) {
        super(viewGroup, R.layout.selectable_contact);
        setEnabledState(false);

        container = itemView.findViewById(R.id.mainContainer);

        statusBox = findView(R.id.statusBox);
        if (statusBox != null) {
            statusBox.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                if (isBinding) return;
                if (item != null) {
                    item.setSelected(isChecked);
                }
                if (adapter != null) {
                    // Redrawing the row makes bind reapply the colours for the new selection
                    // state.
                    adapter.notifyItemChanged(getBindingAdapterPosition());
                }
            }));
        }
    }

    public final void bind(DuplicateContact data, int position) {
        item = data;
        isBinding = true;
        bind(data.getContact(), position);
        if (statusBox != null) {
            statusBox.setChecked(data.isSelected());
        }
        // Selected rows get white text.
        getUserViewHolderHelper().setTextColors(data.isSelected() ? Color.WHITE : Color.BLACK);
        // Selected rows alternate between two backgrounds by group index parity, so neighbouring
        // groups look different. Unselected rows have no background.
        if (container != null) {
            container.setBackground(
                    data.isSelected() ? new ColorDrawable(Color.parseColor(
                            (data.getGroupIndex() % 2 == 0 ? "#c16707" : "#046a99"))
                    ) : null);
        }
        isBinding = false;
    }
}
