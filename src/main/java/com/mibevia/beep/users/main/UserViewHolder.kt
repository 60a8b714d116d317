/*
 * List row holder for ContactEntity items that hands all view work to a lazily created
 * UserViewHolderHelper bound to this row's itemView; searchQuery comes from the located
 * SearchModel and can be overridden by subclasses.
 */
package com.mibevia.beep.users.main

import android.view.ViewGroup
import com.mibevia.beep.BaseViewHolder2
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.SearchModel
import com.mibevia.beep.ServiceLocator

open class UserViewHolder(viewGroup: ViewGroup, viewType: Int) : BaseViewHolder2<ContactEntity>(viewGroup, viewType) {

    val userViewHolderHelper: UserViewHolderHelper by lazy {
        UserViewHolderHelper().apply {
            bindViews(this@UserViewHolder.itemView)
        }
    }
    private val searchModel by lazy {
        ServiceLocator.get(SearchModel::class.java)
    }
    open val searchQuery: String?
        get() = searchModel.query()

    /**
     * The query is pushed before bind so name and phone highlighting use the current search.
     */
    override fun bind(data: ContactEntity, position: Int) {
        userViewHolderHelper.setSearchText(searchQuery)
        userViewHolderHelper.bind(data)
    }

    fun setEnabledState(enabled: Boolean) {
        userViewHolderHelper.setClickEnabled(enabled)
    }
}
