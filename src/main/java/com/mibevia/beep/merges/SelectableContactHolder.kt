/*
 * Shows one contact row with a checkbox that mirrors whether the contact is selected in
 * MergeModel. When the user taps the box, the contact is toggled in the model and the adapter is
 * asked to rebind the row, so the box is set again from the model. bind raises suppressListener
 * while it sets the box, so only user taps change the selection.
 */
package com.mibevia.beep.merges

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.MergeModel
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.users.main.UserViewHolder

class SelectableContactHolder(viewGroup: ViewGroup, adapter: MergeSingleContactAdapter) : UserViewHolder(viewGroup, R.layout.selectable_contact) {
    /**
     * This may be null if the layout has no statusBox, so every use is null-safe.
     */
    private val statusBox: CheckBox?
    val mergeModel: MergeModel by lazy {
        ServiceLocator.get(MergeModel::class.java)
    }
    private var suppressListener: Boolean = false
    private var boundContact: ContactEntity? = null

    init {
        // The name text is forced to black for this row layout.
        findView<TextView>(R.id.name).setTextColor(Color.BLACK)
        statusBox = findView(R.id.statusBox) as CheckBox?
        statusBox?.setOnCheckedChangeListener { button, isChecked ->
            onCheckedChanged(this, adapter, button, isChecked)
        }
    }

    override fun bind(data: ContactEntity, position: Int) {
        // Remember the bound contact for the checkbox listener; suppressListener
        // keeps setting the checked state below from toggling the selection.
        boundContact = data
        itemView.visibility = View.VISIBLE
        suppressListener = true
        super.bind(data, position)
        statusBox?.isChecked = mergeModel.isSelected(data)
        suppressListener = false
    }

    /**
     * Rows read the current search text from the shared MergeModel, where the adapter stores it.
     */
    override val searchQuery: String?
        get() = mergeModel.searchQuery

    companion object {
        fun onCheckedChanged(holder: SelectableContactHolder, adapter: MergeSingleContactAdapter, button: CompoundButton?, isChecked: Boolean) {
            // Ignore programmatic checkbox state changes triggered by bind().
            if (holder.suppressListener) return
            // A tap before any contact has been bound is ignored.
            val contact = holder.boundContact ?: return
            holder.mergeModel.toggle(contact)
            // Rebinding this row sets the checkbox again from the model, so the box always follows
            // the toggled state.
            adapter.notifyItemChanged(holder.getBindingAdapterPosition())
        }
    }
}
