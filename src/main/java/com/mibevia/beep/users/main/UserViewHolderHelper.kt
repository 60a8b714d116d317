/*
 * Fills one contact row from a ContactEntity and wires its buttons to contact commands. bindViews
 * must run once per row view first; its listeners read contactEntity, which only bind sets, so a
 * click before the first bind would hit an uninitialized lateinit. The owning holder sets
 * searchText and clickEnabled, then calls bind, which fills image, name, subtitle and location in
 * a fixed order. TimeUpdater keeps the call-date text current by rescheduling itself on the date
 * view.
 */
package com.mibevia.beep.users.main

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.mibevia.beep.App
import com.mibevia.beep.ClickBinder
import androidx.core.content.ContextCompat
import com.mibevia.beep.ContactEditCommand
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactShareCommand
import com.bumptech.glide.Glide
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.Logger
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ViewUtils
import com.mibevia.beep.screens.main.NewUserCommand
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.dialer.view.CallCommand
import com.mibevia.beep.users.main.block.BlockCommand
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class UserViewHolderHelper {
    private lateinit var contactEntity: ContactEntity
    private var callDateView: TextView? = null
    private var emailView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var nameView: TextView? = null
    private var phoneView: TextView? = null
    private var imageView: ImageView? = null
    private lateinit var itemView: View
    private var locationView: TextView? = null
    private var callButton: ImageView? = null
    private val dialerModel by lazy {
        ServiceLocator.get(DialerModel::class.java)
    }
    /**
     * Per-helper number from the shared counter, used only to tag the bindImage log line.
     */
    private val instanceId = idCounter.incrementAndGet()
    private val logger = Logger.create("userViewHelper")
    private var searchText: String? = null
    private var clickEnabled = true
    private var imageRequest: ImageLoader2? = null
    /**
     * contactId and flagged of the last image load; bindImage skips a reload when both match, but
     * never for a contactId of 0 or -1.
     */
    private var lastContactId = 0L
    private var lastFlag = false

    companion object {
        private val idCounter = AtomicInteger()
    }

    /**
     * Missing ids leave fields null and that part of the row is skipped. The call button is looked
     * up later, through initCall.
     */
    fun bindViews(itemView: View) {
        imageView = itemView.findViewById(R.id.image)
        nameView = itemView.findViewById(R.id.name)
        emailView = itemView.findViewById(R.id.email)
        phoneView = itemView.findViewById(R.id.phone)
        callDateView = itemView.findViewById(R.id.callDate)
        progressBar = itemView.findViewById(R.id.progress_bar)
        locationView = itemView.findViewById(R.id.location)
        this.itemView = itemView
        initActionButton(itemView)
        initClickListeners(itemView)
        initAddUserButton(itemView)
        initBlockUserButton(itemView)
    }

    private fun initActionButton(itemView: View) {
        // No action wiring without this id. Tap runs DefaultActionCommand on the bound contact;
        // long press runs it with setShowDialog(true).
        val actionButton = itemView.findViewById<ImageView?>(R.id.actionButton) ?: return
        actionButton.visibility = View.VISIBLE
        Glide.with(actionButton).load(actionButton).placeholder(android.R.drawable.sym_action_chat).into(actionButton)
        ClickBinder.bind(actionButton, "action") {
            DefaultActionCommand()
                    .setContact(contactEntity)
                    .execute()
        }
        actionButton.setOnLongClickListener {
            onActionLongClick(it)
        }
    }

    private fun initAddUserButton(itemView: View) {
        val button = itemView.findViewById<ImageView?>(R.id.addUserButton) ?: return
        button.setImageResource(R.drawable.ic_new_user)
        ClickBinder.bind(button, "addUSerButton") {
            openNewUser()
        }
    }

    private fun initBlockUserButton(itemView: View) {
        // Like the action and call buttons, this ignores clickEnabled.
        val button = itemView.findViewById<ImageView?>(R.id.blockUserButton) ?: return
        button.setImageResource(R.drawable.block_icon)
        ClickBinder.bind(button, "blockUSerButton") {
            BlockCommand()
                    .setContact(contactEntity)
                    .blockContact()
        }
    }

    private fun openNewUser() {
        NewUserCommand()
                .setPhone(contactEntity.phone)
                .start()
    }

    private fun onActionLongClick(it: View): Boolean {
        DefaultActionCommand()
                .setContact(contactEntity)
                .setShowDialog(true)
                .execute()
        // Returning true consumes the long press, so no click follows.
        return true
    }

    /**
     * Tap on the avatar or the row shares the contact; long press edits it.
     */
    fun initClickListeners(itemView: View) {
        addClickListener(imageView, "image")
        addClickListener(itemView, "body")
    }

    private fun addClickListener(view: View?, tag: String) {
        if (view == null) {
            return
        }
        ClickBinder.bind(view, tag) {
            // Checked at tap time, so setClickEnabled reaches listeners already installed.
            if (!clickEnabled) return@bind
            shareContact()
        }
        view.setOnLongClickListener(this::onLongClickContact)
    }

    private fun onLongClickContact(v: View): Boolean {
        // Returning false leaves the long press unconsumed; an entry with callDate -1 never opens
        // the editor.
        if (!clickEnabled || isUnsaved()) {
            return false
        }
        ContactEditCommand()
                .withPhoneNumber(contactEntity.phone)
                .withTime(contactEntity.callDate)
                .execute()
        return true
    }

    private fun shareContact() {
        ContactShareCommand()
                .setContact(contactEntity)
                .setImageView(imageView)
                .start()
    }

    /**
     * bindName runs before bindSubtitle, which checks whether bindName hid the name view and then
     * puts the phone there. Null or empty searchText means no search.
     */
    fun bind(contactEntity: ContactEntity) {
        this.contactEntity = contactEntity
        itemView.visibility = View.VISIBLE
        val hasSearch = !TextUtils.isEmpty(searchText)
        bindImage()
        bindName(hasSearch)
        bindSubtitle(hasSearch)
        bindLocation()

        if (callDateView != null) {
            // First refresh runs on App.handler after bind returns; TimeUpdater then reposts
            // itself on the date view.
            App.handler.post(timeUpdater)
        }
    }

    private fun bindLocation() {
        locationView?.text = PhoneFormatter.regionOf(contactEntity.phone)
    }

    @SuppressLint("SetTextI18n")
    fun bindName(hasSearch: Boolean) {
        val nameView = nameView
        if (nameView == null) {
            return
        }

        if (nameView.isInEditMode) {
            nameView.text = "user name"
        }

        var name: CharSequence? = contactEntity.name
        if (TextUtils.isEmpty(name)) {
            name = ""
        }

        if (TextUtils.isEmpty(name)) {
            // bindSubtitle reads this GONE as its cue to show the phone in the name slot.
            nameView.visibility = View.GONE
        } else {
            nameView.visibility = View.VISIBLE
            val searchText = searchText
            nameView.text = if (hasSearch && name != null && searchText != null) highlightMatch(name.toString(), searchText) else name
            // Undoes the one-line limit bindSubtitle sets when a recycled row showed a phone here.
            nameView.maxLines = 100
        }
    }

    fun bindSubtitle(hasSearch: Boolean) {
        // With phoneView present but no phone, the phone is hidden and the method stops; a null
        // phoneView does not stop it.
        if (phoneView == null || TextUtils.isEmpty(contactEntity.phone)) {
            val phoneView = phoneView
            if (phoneView != null) {
                phoneView.visibility = View.GONE
                updateCallButtonTint()
                return
            }
        }

        // Looked up on first need; without a call button in the layout, the lookup repeats each
        // bind.
        if (callButton == null) {
            initCall()
        }

        var subtitleView: TextView? = null
        // Example: no name but a phone shows the formatted number in the name view on one line,
        // with the phone view hidden.
        if (nameView != null && nameView!!.visibility == View.GONE) {
            phoneView?.visibility = View.GONE
            nameView?.visibility = View.VISIBLE
            nameView?.maxLines = 1
            subtitleView = nameView
        } else {
            phoneView?.visibility = View.VISIBLE
            subtitleView = phoneView
        }

        val phoneNumber = PhoneFormatter.format(contactEntity.phone)
        val searchText = searchText
        // A null format result skips highlighting and is set as is.
        subtitleView?.text = if (hasSearch && phoneNumber != null && searchText != null) highlightMatch(phoneNumber, searchText) else phoneNumber
        updateCallButtonTint()
    }

    private fun initCall() {
        val callButton = itemView.findViewById<ImageView?>(R.id.callButton)
        this.callButton = callButton
        if (callButton == null) {
            return
        }
        callButton.visibility = View.VISIBLE
        callButton.setImageResource(R.drawable.call_icon)
        ClickBinder.bind(callButton, "call") {
            CallCommand("main_click")
                    .setAvatar(imageView)
                    .setContact(contactEntity)
                    .startCall()
        }
        callButton.setOnLongClickListener(this::onCallLongClick)
    }

    private fun onCallLongClick(v: View): Boolean {
        // Same call with enableSlotPicker and another source tag; true consumes the long press.
        CallCommand("main_long_click")
                .enableSlotPicker()
                .setAvatar(imageView)
                .setContact(contactEntity)
                .startCall()
        return true
    }

    private fun isUnsaved(): Boolean {
        // callDate -1 marks an entry treated as unsaved: its date is hidden and the edit long
        // press refused.
        return contactEntity.callDate == -1L
    }

    /**
     * Only the avatar and row gestures and the noCache rule in bindImage read this flag.
     */
    fun setClickEnabled(enabled: Boolean) {
        clickEnabled = enabled
    }

    fun setSearchText(searchText: String?) {
        this.searchText = searchText
    }

    fun setTextColors(textColor: Int) {
        nameView?.setTextColor(textColor)
        phoneView?.setTextColor(textColor)
        emailView?.setTextColor(textColor)
    }

    fun bindImage() {
        logger.log(instanceId, contactEntity)
        val imageView = imageView ?: return

        ViewUtils.setImageKey(imageView, contactEntity.id.toString())
        // The same contact with the same flag is already loaded
        if (lastContactId != 0L &&
                lastContactId != -1L &&
                contactEntity.contactId == lastContactId && lastFlag == contactEntity.flagged) {
            return
        }

        // Example: after loading contact 42 unflagged, rebinding it unflagged returns above; once
        // flagged it reaches here and reloads.
        lastContactId = contactEntity.contactId
        lastFlag = contactEntity.flagged


        // Cancels the previous request before another starts on the same imageView.
        imageRequest?.cancel()

        val request = ImageLoader2(imageView)
                .withProgressBar(progressBar)
                .withName(contactEntity.name)
                .withContactId(contactEntity.photoId)

        // Cache is skipped only for entries with id -1 while clicks are enabled.
        if (clickEnabled && contactEntity.id == -1L) {
            request.noCache()
        }

        request.load()

        imageRequest = request
    }

    /**
     * Inner class, so each run reads the current contactEntity; a recycled row shows the newly
     * bound contact's date.
     */
    inner class TimeUpdater : Runnable {
        override fun run() {
            if (callDateView == null) return

            // Returning without reposting ends the chain for unsaved entries until the next bind.
            if (isUnsaved()) {
                callDateView?.visibility = View.GONE
                return
            }

            callDateView?.visibility = View.VISIBLE
            callDateView?.text = formatRelativeTime()

            // Removing pending posts first leaves at most one queued update per helper, even
            // though bind posts again on every rebind. The next refresh comes 10 to 11 seconds
            // later; posted on the date view, it waits while the row is off the window and goes
            // with the view.
            callDateView?.apply {
                removeCallbacks(this@TimeUpdater)
                postDelayed(this@TimeUpdater, (10000 + 1000 * Math.random()).toLong())
            }
        }
    }

    /**
     * One instance per helper, so removeCallbacks in run matches earlier posts by identity.
     */
    private val timeUpdater = TimeUpdater()

    /**
     * Lowercases text and drops dashes before searching, but match is used as given. Example:
     * 555-123-4567 with 51 gives 5551234567, index 2; the prefix 555-1 has one dash, so bold spans
     * 2 to 5, covering 5-1.
     */
    fun highlightMatch(text: String, match: String): Spannable {
        val cleanText = text
                .lowercase(Locale.getDefault())
                .replace("-".toRegex(), "")
        val matchIndex = cleanText.indexOf(match)
        val spannable = SpannableString(text)
        if (matchIndex == -1) return spannable

        // Dashes were removed before matching, so widen the span by the dashes up to the match end
        val preBold = "$text "
        val substring = preBold.substring(0, matchIndex + match.length + 1)
        val split = substring.split("-")
        val punctuations = split.size - 1

        spannable.setSpan(StyleSpan(Typeface.BOLD), matchIndex, matchIndex + match.length + punctuations, SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun formatRelativeTime(): CharSequence {
        // Seconds are the smallest unit, giving text such as 5 minutes ago.
        return DateUtils.getRelativeTimeSpanString(contactEntity.callDate, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NO_NOON)
    }

    fun updateCallButtonTint() {
        if (callButton == null) return
        // Slot 2 red, 1 blue, 0 green.
        if (dialerModel.hasMultipleSims()) {
            // Other slot values, or a single SIM, leave the tint from any earlier bind
            // unchanged.
            when (contactEntity.slot) {
                2 -> callButton?.imageTintList = ContextCompat.getColorStateList(itemView.context, R.color.red)
                1 -> callButton?.imageTintList = ContextCompat.getColorStateList(itemView.context, R.color.blue)
                0 -> callButton?.imageTintList = ContextCompat.getColorStateList(itemView.context, R.color.green)
            }
        }
    }
}
