/*
 * Shows one contact's image in a picker cell built from the user_item layout, with that layout's
 * text and call views hidden. The click handler set up in init reports the bound ContactData to a
 * callback fetched from ServiceLocator2. bindContact must therefore run before the first click,
 * because contactData is lateinit.
 */
package com.mibevia.beep.users.image_picker.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.mibevia.beep.BaseViewHolder
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactClickCallback
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.db.ContactData

class ImageViewHolder(viewGroup: ViewGroup)
    : BaseViewHolder(viewGroup, R.layout.user_item) {

    private val callback: ContactClickCallback = ServiceLocator2.get(ContactClickCallback::class.java).dispatcher
    private lateinit var contactData: ContactData

    val imageView: ImageView = itemView.findViewById(R.id.image)
    /**
     * Declared nullable because the layout may not hold a progress bar, and ImageLoader2 receives
     * it as is.
     */
    val progressBar: ProgressBar? = itemView.findViewById(R.id.progress_bar)

    init {
        ClickBinder.bind(imageView, "contact"){
            callback.onContactClicked(contactData)
        }
        hideUnusedViews()
    }

    /**
     * Shows the image of the given contact in this holder.
     */
    fun bindContact(contactData: ContactData) {
        this.contactData = contactData
        ImageLoader2(imageView)
                .withContactId(contactData.contactId)
                .withPath(contactData.path)
                .withProgressBar(progressBar)
                .load()
    }

    /**
     * Only the image is wanted here, so these four views are set to GONE, which also frees the
     * space they would take, unlike INVISIBLE.
     */
    private fun hideUnusedViews() {
        itemView.findViewById<View>(R.id.phone).visibility = View.GONE
        itemView.findViewById<View>(R.id.callDate).visibility = View.GONE
        itemView.findViewById<View>(R.id.callButton).visibility = View.GONE
        itemView.findViewById<View>(R.id.name).visibility = View.GONE
    }
}
