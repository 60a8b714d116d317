package com.mibevia.beep

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The merge-duplicates list of MergeContactsActivity: one SelectableContactViewHolder row per
 * duplicate contact; a row's checkbox selects its contact for merging.
 */
class DuplicatesAdapter : RecyclerView.Adapter<SelectableContactViewHolder>() {
    private var items: ArrayList<DuplicateContact> = ArrayList()

    fun setItems(items: ArrayList<DuplicateContact>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SelectableContactViewHolder(parent, this)

    override fun onBindViewHolder(holder: SelectableContactViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount() = items.size
}
