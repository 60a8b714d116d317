/*
 * View holder for one alternative entry, showing its value in a single TextView. Each bind stores
 * the row position, and a tap on the row reports that stored position to the listener, so the
 * listener always receives the position from the most recent bind.
 */
package com.mibevia.beep.users.alternative;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibevia.beep.BaseViewHolder;
import com.mibevia.beep.DataItem;
import kotlin.jvm.internal.Intrinsics;
import com.mibevia.beep.PhoneFormatter;
import com.mibevia.beep.R;
import com.mibevia.beep.users.model.DetailItem;

public class AlternativeViewHolder extends BaseViewHolder {

    /**
     * Written only by bind; stays 0 until the first bind.
     */
    public int position;
    public TextView contentView;

    public AlternativeViewHolder(ViewGroup viewGroup, int resource, AlternativesAdapter.ItemClickListener listener) {
        super(viewGroup, resource);
        Intrinsics.checkNotNullParameter(viewGroup, "viewGroup");

        // Find the content view
        View findViewById = this.itemView.findViewById(R.id.alternativeContent);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.contentView = (TextView) findViewById;

        // Set the OnClickListener on the view.
        this.itemView.setOnClickListener(v -> dispatchClick(listener, this, v));
    }

    /**
     * A null listener makes taps do nothing, and the view argument goes unread.
     */
    public static final void dispatchClick(AlternativesAdapter.ItemClickListener listener, AlternativeViewHolder this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (listener != null) {
            listener.onItemSelected(this$0.position);
        }
    }

    public void bind(DataItem dataItem, int position) {
        Intrinsics.checkNotNullParameter(dataItem, "dataItem");
        this.position = position;

        // Set the content based on the mime type.
        if (dataItem.getMimeType() == DetailItem.MimeType.PHONE) {
            this.contentView.setText(PhoneFormatter.INSTANCE.format(dataItem.getValue()));
        } else {
            this.contentView.setText(dataItem.getValue());
        }
    }
}
