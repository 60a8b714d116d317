/*
 * Drives a chain of dialogs for viewing and managing the alternative values (names, phones or
 * emails) of the active user for one detail kind. A caller must set the detail item with
 * withDetailItem, may set an update callback, and then calls loadAlternatives. That call opens the
 * add dialog, an item menu or a picker list, depending on how many alternatives exist. Every
 * dialog is shown through the activity dispatcher, which passes in the current Activity. Writes go
 * to UsersDB asynchronously and then run the update callback, while detailItem is shared mutable
 * state that add, edit and set-default replace or update.
 */
package com.mibevia.beep.users.alternative

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.Analytics
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ClipboardCopier
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactValidator
import com.mibevia.beep.DataItem
import com.mibevia.beep.InputDialogBuilder
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.ContactData
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.popup.LoadingPopup
import com.mibevia.beep.screens.main.dialer.view.CallCommand
import com.mibevia.beep.screens.main.dialer.view.EmailCommand
import com.mibevia.beep.users.UserUpdateService
import com.mibevia.beep.users.model.ContactInfoModel
import com.mibevia.beep.users.model.DetailItem

class AlternativeProfileItemsPopupCommand {
    /**
     * Resolved from the service locator on first use, so nothing is looked up until a dialog or
     * write first needs it.
     */
    private val usersDB by lazy { ServiceLocator[UsersDB::class.java] }
    private val contextSignal by lazy { ServiceLocator2[ActivityRunner::class.java].dispatcher }
    /**
     * Run after a store, edit, delete or set-default finishes so the caller can refresh; when it
     * is null nobody is notified.
     */
    private var updateCallback: Runnable? = null
    /**
     * Must be assigned through withDetailItem before any other method runs, or reading it throws
     * UninitializedPropertyAccessException. Its mime type chooses the menu entries, input type and
     * labels, and its data is overwritten by edit, add and set-default.
     */
    private lateinit var detailItem: DetailItem
    private val userUpdateService by lazy { ServiceLocator[UserUpdateService::class.java] }
    private val contactInfo by lazy { ServiceLocator[ContactInfoModel::class.java] }

    // Input type flags for the text field that edits this kind of detail (text class plus the
    // person-name or email variation; without the class the soft keyboard does not type)
    private fun inputTypeFor(mimeType: DetailItem.MimeType) = when(mimeType){
        DetailItem.MimeType.NAME -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        DetailItem.MimeType.PHONE -> InputType.TYPE_CLASS_PHONE
        DetailItem.MimeType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    /**
     * Queries alternatives of the active user's id (-1 when there is no active user) for this mime
     * type. For example, 0 results leads to the add dialog or a reduced phone menu, 1 result opens
     * that item's menu directly, and 3 results open the picker list.
     */
    fun loadAlternatives() {
        usersDB.getAlternatives(contactInfo.activeUser?.getId() ?: -1L, detailItem.getMimeType(), object: ResultCallback2<ArrayList<DataItem>>() {
            override fun onResult(responseData: ArrayList<DataItem>) {
                when (responseData.size) {
                    0 -> {
                        // With nothing stored but a phone value already present, the existing
                        // value is shown in create-from-data mode, which drops edit, add-another,
                        // set-default and delete.
                        if(detailItem.getMimeType() == DetailItem.MimeType.PHONE && detailItem.getData().getValue() != null){
                            showItemMenu(detailItem.getData(), null, true)
                        } else {
                            showAddDialog()
                        }
                    }
                    1 -> showItemMenu(responseData[0], null, false)
                    else -> showPickerList(responseData)
                }
            }
        })
    }

    /**
     * Saves the text under the given contact's id with the current mime type. The result is not
     * inspected: the passed dialog (the loading popup from showAddDialog) is dismissed and the
     * callback runs whenever the write calls back.
     */
    fun storeAlternative( contact: ContactEntity, sequence: CharSequence, dialog: AlertDialog?) {
        usersDB.addAlternative(contact.getId(), detailItem.getMimeType(), "$sequence", object : ResultCallback2<BlockResult?>() {
            override fun onResult(result: BlockResult?) {
                dialog?.dismiss()
                updateCallback?.run()
            }
        })
    }

    /**
     * Builder-style setter that returns this so the calls can be chained before loadAlternatives.
     */
    fun withDetailItem(detailItem: DetailItem): AlternativeProfileItemsPopupCommand {
        this.detailItem = detailItem
        return this
    }

    fun withUpdateCallback(updateCallback: Runnable): AlternativeProfileItemsPopupCommand {
        this.updateCallback = updateCallback
        return this
    }

    /**
     * Builds the menu in a fixed order: share, then call and SMS for a phone or send-email for an
     * email (nothing extra for a name), edit, copy, add another, set default and delete. For
     * example, a phone picked from the picker list gives 8 entries, while a phone in
     * create-from-data mode gives 4: share, call, SMS and copy.
     */
    fun showItemMenu(selectedItem: DataItem, dialog: AlertDialog?, createFromData: Boolean) {
        val list = ArrayList<MenuItem2>()
        // A non-null dialog means the menu was reached from the picker list, and only then are
        // set-default and delete offered.
        val dialogCheck = dialog != null

        addShareItem(list, selectedItem)

        when(detailItem.getMimeType()) {
            DetailItem.MimeType.NAME -> {

            }
            DetailItem.MimeType.PHONE -> {
                addCallItem(list, selectedItem)
                addSendSmsItem(list, selectedItem)
            }
            DetailItem.MimeType.EMAIL -> {
                addSendEmailItem(list, selectedItem)
            }
        }
        if (!createFromData) {
            addEditItem(list, selectedItem)
        }
        addCopyItem(list, selectedItem)

        if (!createFromData) {
            list.add(MenuItem2(ResourceStrings.getString(R.string.add_another)) {
                showAddDialog()
            })
        }

        if(dialogCheck && !createFromData){
            addSetDefaultItem(list, selectedItem)
            addDeleteItem(list, selectedItem)
        }

        // Phone values are shown formatted in the title, and other kinds are shown as stored.
        val title = when(selectedItem.getMimeType()) {
            DetailItem.MimeType.PHONE -> PhoneFormatter.format(selectedItem.getValue())
            else -> selectedItem.getValue()
        }

        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper?) {
                AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(list.titlesOfItems()) { _, position ->
                    list[position].action.run()
                    // After the chosen action runs, the dialog handed in is dismissed only when
                    // one was passed.
                    if (!dialogCheck) return@setItems
                    dialog?.dismiss()
                }
                    .show()
            }
        })
    }

    /**
     * Edits the value currently held in detailItem. currentData is captured first, so the update
     * keeps the old row's id and its default status for the active user even though detailItem's
     * data is replaced before the write. The text field starts with the current value.
     */
    fun showEditDialog() {
        val currentData = detailItem.getData()

        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper?) {
                InputDialogBuilder(activity)
                    .setInput(R.string.edit, R.string.type_here) { input ->
                        val newData = DataItem(input, detailItem.getMimeType(), currentData.getId())
                        // The local detail item changes immediately, before the database update
                        // reports back through the callback.
                        detailItem.setData(newData)
                        usersDB.updateAlternative(
                            newData,
                            currentData.isDefaultFor(contactInfo.activeUser),
                            contactInfo.activeUser?.getId() ?: -1L,
                            object : ResultCallback2<BlockResult?>() {
                                override fun onResult(result: BlockResult?) {
                                    updateCallback?.run()
                                }
                            })
                    }
                    .setInputType(inputTypeFor(detailItem.getMimeType()))
                    .setText(currentData.getValue())
                    .setTitle(
                        "${ResourceStrings.getString(R.string.edit)} ${detailItem.getMimeType().getEditLabel()}"
                    )
                    .setNegativeButton(ResourceStrings.getString(R.string.cancel), null)
                    .show()
            }
        })
    }

    /**
     * Shows the alternatives in a RecyclerView inside a plain dialog. The click listener is
     * attached after show() because it needs the created dialog: selecting a row passes that
     * dialog to showItemMenu, which enables set-default and delete.
     */
    fun showPickerList(list: ArrayList<DataItem>) {
        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper?) {
                val adapter = AlternativesAdapter(list, detailItem)
                val view = RecyclerView(activity)
                view.setLayoutManager(LinearLayoutManager(activity))
                view.setAdapter(adapter)
                val dialog = AlertDialog.Builder(activity)
                    .setView(view)
                    .show()
                adapter.setListener(object : AlternativesAdapter.ItemClickListener {
                    override fun onItemSelected(position: Int) {
                        showItemMenu(list[position], dialog,false)
                        dialog.dismiss()
                    }

                    override fun onAddClicked() {
                        // The picker is dismissed right after the next dialog is requested, so
                        // only one list remains on screen.
                        showAddDialog()
                        dialog.dismiss()
                    }
                })
            }
        })
    }

    /**
     * Prompts for a new value of the current kind. On confirm, detailItem is replaced by a new
     * item that keeps the mime type and icon but holds the typed text.
     */
    fun showAddDialog() {
        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper?) {
                InputDialogBuilder(activity)
                    .setInput(R.string.add, R.string.type_here) { input->
                        detailItem = DetailItem(detailItem.getMimeType(), input, detailItem.getIconRes())
                        // The loading popup is handed to storeAlternative, which dismisses it once
                        // the alternative is stored.
                        val loadingDialog = LoadingPopup.show()
                        val user = contactInfo.activeUser
                        // A null user, or one that fails validation, is first inserted as a
                        // contact with its name and phone. It is then made the active user, and
                        // the alternative is stored under the id that saveContactAsync returns.
                        if (ContactValidator.isValid(user) && user != null) {
                            storeAlternative(user, input, loadingDialog)
                        } else {
                            val data = ContactData()
                            data.name = user?.getName()
                            data.phone = user?.getPhone()
                            usersDB.saveContactAsync(data, object : ResultCallback2<ContactEntity>() {
                                override fun onResult(responseData: ContactEntity) {
                                    contactInfo.setActiveUserAndRefresh(responseData)
                                    storeAlternative(responseData, input, loadingDialog)
                                }
                            })
                        }
                    }
                    .setInputType(inputTypeFor(detailItem.getMimeType()))
                    .setTitle("${ResourceStrings.getString(R.string.add_new)} ${detailItem.getMimeType().getAddLabel()}")
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }

        })
    }

    /**
     * Calls the selected number without touching the active user: a copy of the active user (or of
     * an empty entity when none exists) gets the selected phone and is passed to the call command.
     */
    private fun addCallItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.call)) {
            val contact = contactInfo.activeUser
            val callContact = ContactEntity(contact ?: ContactEntity())
            callContact.setPhone(selectedItem.getValue())
            CallCommand("profile_action").setContact(callContact).startCall()
        })
    }

    private fun addShareItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.share)) {
            shareValue(selectedItem)
        })
    }

    private fun addCopyItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.copy)) {
            ClipboardCopier().copy(selectedItem.getValue())
        })
    }

    /**
     * Asks for confirmation showing the value; on confirm a loading popup is shown, the
     * alternative is deleted, and the popup is dismissed before the update callback runs.
     */
    private fun addDeleteItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.delete)) {
            contextSignal.run(object : ActivityRunner.DialogListener {
                override fun show(activity: Activity, signals: SignalsHelper?) {
                    AlertDialog.Builder(activity)
                        .setTitle(ResourceStrings.getString(R.string.delete_are_you_sure) + " " + selectedItem.getValue())
                        .setPositiveButton(R.string.delete_it) { _, _ ->
                            val dialog = LoadingPopup.show()
                            dialog?.show()
                            usersDB.deleteAlternative(selectedItem,
                                object : ResultCallback2<BlockResult?>() {
                                    override fun onResult(result: BlockResult?) {
                                        dialog?.dismiss()
                                        updateCallback?.run()
                                    }
                                })
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            })
        })
    }

    private fun addEditItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.edit)) {
            showEditDialogFor(selectedItem)
        })
    }

    /**
     * showEditDialog reads detailItem's data, so the selection must be stored there first, or the
     * previous value would be edited.
     */
    private fun showEditDialogFor(selectedItem: DataItem) {
        detailItem.setData(selectedItem)
        showEditDialog()
    }

    private fun addSendSmsItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.send_sms)) {
            sendSmsAction(selectedItem)
        })
    }

    private fun addSendEmailItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.send_email)) {
            sendEmailAction(selectedItem)
        })
    }

    private fun addSetDefaultItem(list: ArrayList<MenuItem2>, selectedItem: DataItem) {
        list.add(MenuItem2(ResourceStrings.getString(R.string.set_default)) {
            setDefaultAction(selectedItem)
        })
    }

    private fun sendEmailAction(selectedItem: DataItem) {
        // Sends to the selected address while still passing the active user, which may be null.
        EmailCommand().setContactEntity(contactInfo.activeUser).setRecipient(selectedItem.getValue()).send()
    }

    /**
     * Logs the value to analytics and then opens an ACTION_SENDTO intent with an smsto URI, which
     * targets messaging apps. For example, the value 555 becomes smsto:555.
     */
    private fun sendSmsAction(selectedItem: DataItem) {
        Analytics.log("profile_action") { it.setValue(selectedItem.getValue()) }
        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper?) {
                activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + selectedItem.getValue())))
            }
        })
    }

    /**
     * Marks the selection as default in the database without waiting for a result, then mirrors it
     * in memory on detailItem and the active user. After that it asks the update service to sync
     * and runs the callback.
     */
    private fun setDefaultAction(selectedItem: DataItem) {
        usersDB.updateData(selectedItem, contactInfo.activeUser?.getId() ?: -1L)
        detailItem.setData(selectedItem)
        contactInfo.activeUser?.let {
            when (selectedItem.getMimeType()) {
                DetailItem.MimeType.NAME -> it.setName(selectedItem.getValue())
                // The phone is stored normalized, with formatting characters removed and only
                // digits (and a leading plus) kept, unlike the formatted form shown in titles.
                DetailItem.MimeType.PHONE -> it.setPhone(PhoneNumberUtils.normalizeNumber(selectedItem.getValue()))
                // Emails are referenced by the data item's id as a Long rather than by the address
                // text.
                DetailItem.MimeType.EMAIL -> it.setEmailId(selectedItem.getId().toLong())
            }
        }
        userUpdateService.requestUpdate()
        updateCallback?.run()
    }

    private fun shareValue(selectedItem: DataItem) {
        // Phones are shared in their formatted form, and the same text also serves as the chooser
        // title.
        val text = if (selectedItem.getMimeType() == DetailItem.MimeType.PHONE) PhoneFormatter.format(
            selectedItem.getValue()
        ) else selectedItem.getValue()
        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper?) {
                val sendIntent = Intent()
                sendIntent.setAction(Intent.ACTION_SEND)
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                sendIntent.setType("text/plain")
                activity.startActivity(Intent.createChooser(sendIntent, text))
            }
        })
    }

    /**
     * One menu row: the title is shown in the list and the action runs when the row is tapped,
     * while toString returns the title so adapters that print items show it.
     */
    class MenuItem2(val title: String, val action: Runnable) {
        override fun toString(): String {
            return title
        }
    }

    /**
     * Keeps list order, so the position reported by setItems indexes the same MenuItem2 whose
     * action is run.
     */
    private fun ArrayList<MenuItem2>.titlesOfItems() = map { it.title }.toTypedArray()
}
