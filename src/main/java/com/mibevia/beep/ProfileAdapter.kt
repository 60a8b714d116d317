/*
 * Lists the details of the contact held by the shared ContactInfoModel, reading both the count and
 * each row straight from its details list on every call.
 */
package com.mibevia.beep

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.users.logs_tabs.ProfileItemViewHolder
import com.mibevia.beep.users.model.ContactInfoModel

/** The active contact's details (name, phone, email), one ProfileItemViewHolder each. */
class ProfileAdapter : RecyclerView.Adapter<ProfileItemViewHolder>() {
    /**
     * Fetched on first use, so the model is only looked up when the list first asks for its size
     * or a row.
     */
    private val contactInfo: ContactInfoModel by lazy { ServiceLocator.get(ContactInfoModel::class.java) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileItemViewHolder {
        return ProfileItemViewHolder(parent, this)
    }

    override fun onBindViewHolder(holder: ProfileItemViewHolder, position: Int) {
        holder.bindDetailItem(contactInfo.details[position])
    }

    override fun getItemCount(): Int = contactInfo.details.size
}
