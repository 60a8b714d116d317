/*
 * Shows one DetailItem of the active user's profile, such as a phone or email entry, with its type
 * title, its value and an optional action icon. A click on the row starts NewUserCommand when the
 * active user fails ContactValidator and the item is not a phone with a value. Otherwise it opens
 * AlternativeProfileItemsPopupCommand, whose update refreshes ContactInfoModel and then redraws
 * this row through the adapter. A click on the icon starts an email or a call, chosen by iconRes.
 * bindDetailItem must run before any click, because every listener reads the lateinit detailItem.
 */
package com.mibevia.beep.users.logs_tabs

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.BaseViewHolder
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactIdParser
import com.mibevia.beep.ContactValidator
import com.bumptech.glide.Glide
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.ProfileAdapter
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.NewUserCommand
import com.mibevia.beep.screens.main.dialer.view.CallCommand
import com.mibevia.beep.screens.main.dialer.view.EmailCommand
import com.mibevia.beep.users.alternative.AlternativeProfileItemsPopupCommand
import com.mibevia.beep.users.model.ContactInfoModel
import com.mibevia.beep.users.model.DetailItem

/**
 * adapter is kept so the update callback can call notifyItemChanged for this holder's row.
 */
class ProfileItemViewHolder(viewGroup: ViewGroup,
                            val adapter: ProfileAdapter
) : BaseViewHolder(viewGroup, R.layout.detail_item) {

    val contentView: TextView = itemView.findViewById(R.id.dataContent)
    lateinit var detailItem: DetailItem
    val iconView: ImageView = itemView.findViewById(R.id.icon)
    val typeView: TextView = itemView.findViewById(R.id.dataType)
    /**
     * These two are looked up lazily, on the first click or email bind, not when the holder is
     * created.
     */
    private val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val contactInfo: ContactInfoModel by lazy { ServiceLocator.get(ContactInfoModel::class.java) }
    private val activityTracker = ServiceLocator2.get(ActivityRunner::class.java).dispatcher

    init {
        val listener = View.OnClickListener {
            // An invalid user can only be created as a new one, unless this is a phone item with a value.
            if (!ContactValidator.isValid(contactInfo.activeUser)) {
                if(!(detailItem.mimeType == DetailItem.MimeType.PHONE && detailItem.data.value != null)){
                    NewUserCommand().setPhone(contactInfo.activeUser?.phone).start()
                    return@OnClickListener
                }
            }

            AlternativeProfileItemsPopupCommand()
                .withDetailItem(detailItem)
                .withUpdateCallback {
                    contactInfo.refreshUser {
                        // Posted to itemView so the adapter is notified on the main thread.
                        // absoluteAdapterPosition is read when the post runs, so it gives the
                        // row's position at that moment.
                        itemView.post { adapter.notifyItemChanged(absoluteAdapterPosition) }
                    }
                }
                .loadAlternatives()
        }
        // The text view and the whole row share one listener.
        contentView.setOnClickListener(listener)
        itemView.setOnClickListener(listener)
        iconView.setOnClickListener {
            // Only these two icons act, so a click on any other icon does nothing.
            when (detailItem.iconRes) {
                R.drawable.ic_email_ripple -> {
                    val contactEntity = ContactEntity()
                    contactEntity.name = contactInfo.activeUser?.name
                    // -1 when there is no active user or it has no contact id.
                    contactEntity.contactId = contactInfo.activeUser?.contactId ?: -1L
                    // The detail's value is the id of the contact's emails row; EmailCommand
                    // loads the address from it.
                    contactEntity.emailId = detailItem.data.value?.let { ContactIdParser.parse(it) } ?: -1L
                    contactEntity.hasLookupKey = true
                    EmailCommand()
                        .setContactEntity(contactEntity)
                        .send()
                }
                R.drawable.ic_call_ripple -> {
                    // Built from the active user when there is one. The phone is then set to this
                    // item's value, so the call goes to this entry's number.
                    val contactEntity = contactInfo.activeUser?.let { ContactEntity(it) } ?: ContactEntity()
                    contactEntity.phone = detailItem.data.value
                    CallCommand("profile_icon")
                        .setContact(contactEntity)
                        .startCall()
                }
            }
        }
    }

    fun bindDetailItem(detailItem: DetailItem) {
        this.detailItem = detailItem
        typeView.text = detailItem.mimeType.title

        var content = detailItem.data.value

        // An empty or null value shows the add prompt at 20sp in normal weight, while a real value
        // is bold at 24sp.
        if (TextUtils.isEmpty(content)) {
            content = ResourceStrings.getString(R.string.click_to_add)
            contentView.setTypeface(null, Typeface.NORMAL)
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        } else {
            contentView.setTypeface(null, Typeface.BOLD)
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        }
        when (detailItem.mimeType) {
            DetailItem.MimeType.PHONE ->contentView.text = PhoneFormatter.format(content)
            // For email, the value is parsed as a contact id, or -1 when null. The plain content
            // is shown at once and replaced when the async lookup returns. A null or empty result
            // shows the add prompt. A holder rebound to another item meanwhile keeps its text.
            DetailItem.MimeType.EMAIL -> usersDB.loadEmailAsync(detailItem.data.value?.let { ContactIdParser.parse(it)} ?: -1L, object : ResultCallback2<String?>() {
                // On the database thread; the text is set on the main thread.
                override fun onResult(result: String?) { contentView.post {
                    if (this@ProfileItemViewHolder.detailItem !== detailItem) return@post
                    if (!TextUtils.isEmpty(result)) {
                        contentView.text = result
                    } else {
                        contentView.text = ResourceStrings.getString(R.string.click_to_add)
                    }
                } }
            }).also {
                contentView.text = content
            }
            else -> contentView.text = content
        }

        // An iconRes of -1 marks an item without an icon.
        if (detailItem.iconRes == -1) {
            iconView.visibility = View.GONE
        } else {
            iconView.visibility = View.VISIBLE

            // The icon load is deferred until an Activity is available, because Glide.with
            // needs one.
            activityTracker.run(ImageLoadOnActivity(detailItem, this))
        }
    }

    /**
     * Captures the item bound when the load was requested. If the holder is rebound before an
     * Activity is available, this still loads that item's icon into iconView.
     */
    class ImageLoadOnActivity(val detailItem: DetailItem, val holder: ProfileItemViewHolder) : ActivityRunner.DialogListener {
        override fun show(activity: Activity, signals: SignalsHelper?) {
            Glide.with(activity)
                .load(detailItem.iconRes)
                .into(holder.iconView)
        }
    }
}
