/*
 * Shows one contact's profile screen: the toolbar actions, the photo with its shared-element entry
 * animation, the call log list and the two VIP rule buttons. Every method reads the contact live
 * from ContactInfoModel.activeUser, so once loadContact stores a reloaded entity, later steps see
 * the new one. onCreate builds the screen once. A UsersUpdatedSignal reruns loadProfile, which
 * redraws the title, the buttons and the menu. A picked image is saved through UsersDB and then
 * reloaded through loadContact, and the VIP buttons load a rule before opening a dialog that edits
 * it.
 */
package com.mibevia.beep.users

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.transition.Transition
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.mibevia.beep.ActivityResultListener
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactClickCallback
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactValidator
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.ImageSaveListener
import com.mibevia.beep.LaunchListener
import com.mibevia.beep.MergeModel
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.ProfileBinding
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.UsersModel
import com.mibevia.beep.UsersUpdatedSignal
import com.mibevia.beep.ViewUtils
import com.mibevia.beep.VipCallRule
import com.mibevia.beep.call.signals.PhoneActivityLauncherCommand
import com.mibevia.beep.db.ContactData
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.merges.MergeSingleContactActivity
import com.mibevia.beep.screens.main.NewUserCommand
import com.mibevia.beep.screens.main.dialer.view.CallCommand
import com.mibevia.beep.screens.main.users.LogsUsersAdapter
import com.mibevia.beep.users.image_picker.ImagePickerService
import com.mibevia.beep.users.main.block.BlockCommand
import com.mibevia.beep.users.model.ContactInfoModel
import com.mibevia.beep.utils.SystemUtils
import com.mibevia.beep.vip.SubscriptionsService
import com.mibevia.beep.vip.VipViewManager

class ContactsProfileActivity : BaseActivity3() {
    /**
     * Holds the active contact, which the contact getter reads on every access; nothing here
     * caches it.
     */
    private val contactInfo: ContactInfoModel by lazy { ServiceLocator.get(ContactInfoModel::class.java) }
    private val usersModel: UsersModel by lazy { ServiceLocator.get(UsersModel::class.java) }
    private val mergeModel: MergeModel by lazy { ServiceLocator.get(MergeModel::class.java) }
    private val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val logsUsersAdapter: LogsUsersAdapter by lazy { LogsUsersAdapter() }
    private val subscriptionsService: SubscriptionsService by lazy { ServiceLocator.get(SubscriptionsService::class.java) }
    private val binding: ProfileBinding by lazy { ProfileBinding.inflate(layoutInflater) }
    private val imagePickerService = ImagePickerService()
    /**
     * Set when the link action opens the merge screen, and cleared on the next onResume, so the
     * refresh runs once per trip.
     */
    private var returnedFromMerge = false
    /**
     * Stays true once back is first pressed, so further presses during the 100 ms fade-out are
     * ignored; the activity is finishing by then.
     */
    private var exiting = false

    private val contact: ContactEntity?
        get() = contactInfo.activeUser

    private fun setupNavigation() {
        binding.profileToolbar.setNavigationOnClickListener { onBackPressed() }
        // In right-to-left layouts the back arrow points right.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            binding.profileToolbar.setNavigationIcon(R.drawable.ic_arrow_right_icon)
        } else {
            binding.profileToolbar.setNavigationIcon(R.drawable.ic_arrow_left_icon)
        }
    }

    private fun setupCallMenuItem(menu: Menu) {
        menu.findItem(R.id.callAction).setOnMenuItemClickListener {
            Analytics.log("user_profile") { it.setAction("MenuCall") }
            CallCommand("profile").setContact(contact).startCall()
            true
        }
    }

    private fun setupLinkMenuItem(menu: Menu) {
        val item = menu.findItem(R.id.link)
        // Link, delete and block are hidden for contacts that fail ContactValidator. Call and
        // share are always wired. setupMenu runs again from loadProfile, so visibility follows the
        // current contact.
        if (!ContactValidator.isValid(contact)) {
            item.setVisible(false)
            return
        }
        item.setVisible(true)
        item.setOnMenuItemClickListener {
            Analytics.log("user_profile") { it.setAction("Link") }
            returnedFromMerge = true
            SystemUtils.launchActivity(MergeSingleContactActivity::class.java, bundle = bundleOf("contact" to contact))
            true
        }
    }

    private fun startImageAnimation() {
        // Shared-element transitions pair views by this name; a null contact gives the name
        // "null".
        ViewUtils.setTransitionName(binding.profileImage, contact?.id.toString())
        logger.log("pausing animation")
        // The entry transition waits until the photo has loaded, and onDone resumes it; a missing
        // photoId loads id -1.
        postponeEnterTransition()
        ImageLoader2(binding.profileImage).withContactId(contact?.photoId ?: -1).onDone { resumeEnterAnimation() }.load()
    }

    private fun resumeEnterAnimation() {
        logger.log("Resuming animation")
        window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}
            override fun onTransitionEnd(transition: Transition) {
                // binding.profileContent stays hidden until the shared element lands, then fades in
                // over 300 ms. onBackPressed fades it back out.
                binding.profileContent.animate().alpha(1f).setDuration(300).start()
            }

            override fun onTransitionCancel(transition: Transition) {}
            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionResume(transition: Transition) {}
        })
        // A NullPointerException from resuming the transition is reported rather than crashing the
        // screen.
        try {
            startPostponedEnterTransition()
        } catch (e: NullPointerException) {
            ErrorReporter.report(e)
        }
    }

    private fun setupDeleteMenuItem(menu: Menu) {
        val item = menu.findItem(R.id.delete)
        if (!ContactValidator.isValid(contact)) {
            item.setVisible(false)
            return
        }
        item.setVisible(true)
        item.setOnMenuItemClickListener {
            Analytics.log("user_profile") { it.setAction("delete") }
            AlertDialog.Builder(this)
                .setTitle(ResourceStrings.getString(R.string.delete) + " " + contact?.name)
                .setMessage(ResourceStrings.getString(R.string.delete_are_you_sure) + " " + contact?.name + " " + ResourceStrings.getString(R.string.this_action_cannot_be_undone))
                .setPositiveButton(R.string.delete) { _, _ -> deleteContact() }
                .setNegativeButton(R.string.cancel, null)
                .show()
            true
        }
    }

    /**
     * A valid contact gets the photo area and the entry animation. Any other contact gets the add
     * and block buttons instead, and its entry transition is never postponed.
     */
    private fun updateButtonsVisibility() {
        if (ContactValidator.isValid(contact)) {
            binding.imageContainer.setVisibility(View.VISIBLE)
            binding.addBlockGroup.setVisibility(View.GONE)
            startImageAnimation()
        } else {
            binding.imageContainer.setVisibility(View.GONE)
            binding.addBlockGroup.setVisibility(View.VISIBLE)
            setupAddAndBlockButtons()
        }
    }

    private fun setupImagePicker() {
        ClickBinder.bind(binding.imageContainer, "imageContainer") { imagePickerService.showDialog() }
    }

    /**
     * The adapter is first attached to the list, then asked for the contact's log; refreshImage
     * asks again later.
     */
    private fun setupLogList() {
        binding.logsList.layoutManager = LinearLayoutManager(this)
        binding.logsList.adapter = logsUsersAdapter
        logsUsersAdapter.requestContact(contact)
    }

    private fun setupAddAndBlockButtons() {
        binding.blockUserButton.setImageResource(R.drawable.block_icon)
        ClickBinder.bind(binding.blockUserButton, "blockUSerButton") { BlockCommand().setContact(contact).blockContact() }
        binding.addUserButton.setImageResource(R.drawable.add_user_icon)
        // Starts a new contact prefilled with this contact's phone, which may be null.
        binding.addUserButton.setOnClickListener { NewUserCommand().setPhone(contact?.phone).start() }
    }

    /**
     * The model is always cleared first, so a null contact leaves it empty rather than holding a
     * previous contact's data.
     */
    private fun refreshMergeState() {
        mergeModel.clear()
        val user = contact
        if (user != null) {
            mergeModel.load(user)
        }
    }

    private fun updateTitle() {
        // Must run after setContentView, because it looks the layout up by id.
        val layout = findViewById<CollapsingToolbarLayout>(R.id.mainCollapsing)
        layout.title = contact?.name
        // 0 is a fully transparent color int, so the title shows only when collapsed, where -0x1
        // (0xFFFFFFFF) draws it opaque white.
        layout.setExpandedTitleColor(0)
        layout.setCollapsedTitleTextColor(-0x1)
    }

    private fun setupShareMenuItem(menu: Menu) {
        menu.findItem(R.id.share).setOnMenuItemClickListener {
            val name = contact?.name
            val number = PhoneFormatter.format(contact?.phone)
            // trimIndent drops the blank last line and the five-space indent, so a non-empty name
            // becomes the name plus a newline, and the formatted number follows on the next line;
            // with no name only the number is shared.
            var shareText = if (TextUtils.isEmpty(name)) "" else """     $name
     
     """.trimIndent()
            shareText += number
            val intent = Intent()
            intent.setAction(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.setType("text/plain")
            // The chooser is titled with the contact's name, or an empty string.
            startActivity(Intent.createChooser(intent, if (TextUtils.isEmpty(name)) "" else name))
            true
        }
    }

    /**
     * Reloads the photo without touching the transition and asks the log adapter again; the source
     * string is used only in the log.
     */
    fun refreshImage(source: String) {
        logger.log("updating image", source)
        ImageLoader2(binding.profileImage).withContactId(contact?.photoId ?: -1).load()
        logsUsersAdapter.requestContact(contact)
    }

    private fun loadContact() {
        // Reads the active contact again by id, or -1 when there is none. A missing row is
        // reported and closes the screen. A found row bumps usersModel.version (for example 4 to
        // 5) and becomes the active user.
        usersDB.loadContactAsync(contact?.id ?: -1, object : ResultCallback2<ContactEntity?>() {
            public override fun onResult(loaded: ContactEntity?) {
                if (loaded == null) {
                    ErrorReporter.report(Error("User not found"))
                    finish()
                } else {
                    usersModel.version = usersModel.version + 1
                    contactInfo.setActiveUserAndRefresh(loaded)
                }
            }
        })
    }

    private fun deleteContact() {
        val user = contact
        if (user != null) {
            // The screen closes whatever BlockResult arrives, null included; with no contact
            // nothing is deleted and the screen stays open.
            usersDB.deleteContactAsync(user.id, object : ResultCallback2<BlockResult?>() {
                override fun onResult(result: BlockResult?) {
                    finish()
                }
            })
        }
    }

    private fun loadProfile() {
        // Runs on every UsersUpdatedSignal, first tearing down the image picker and then redrawing
        // from the current contact.
        imagePickerService.onDestroy()
        // refreshImage runs on the main thread, posted only after App.executor picks up this task.
        App.executor.execute { App.handler.post { refreshImage("UsersUpdateSignal") } }
        updateTitle()
        updateButtonsVisibility()
        setupMenu()
    }

    override fun onBackPressed() {
        if (exiting) {
            return
        }
        exiting = true
        // Fades the content out over 100 ms and only then lets the base class handle back.
        binding.profileContent.animate().alpha(0f).setDuration(100).withEndAction { super.onBackPressed() }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no active contact the screen closes with no animation, before any layout is set.
        if (contact == null) {
            overridePendingTransition(0, 0)
            finish()
            return
        }
        setContentView(binding.root)
        setupLogList()
        // The menu must be inflated before setupMenu, which looks up each item by id.
        binding.profileToolbar.inflateMenu(R.menu.log_menu)
        setupMenu()
        setupImagePicker()
        updateButtonsVisibility()
        updateTitle()
        setupVipButtons()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the merge screen can change the name and photo, so both are redrawn.
        if (returnedFromMerge) {
            returnedFromMerge = false
            refreshImage("onResume")
            updateTitle()
        }
    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        // Handles a picked contact image: closes the picker, shows a wait dialog and saves the
        // image for the active contact's id, or -1.
        signalsHelper.register(ContactClickCallback::class.java, object : ContactClickCallback {
            override fun onContactClicked(contactData: ContactData) {
                logger.log("hasWindowFocus", this, hasWindowFocus())
                imagePickerService.dismissDialog()
                val saveDialog = AlertDialog.Builder(this@ContactsProfileActivity)
                    .setTitle(R.string.updating_image)
                    .setMessage(R.string.please_wait)
                    .show()
                usersDB.saveImage(contact?.id ?: -1, contactData, object : ImageSaveListener {
                    // Both answers come on the database thread.
                    override fun onFailure() = runOnUiThread {
                        saveDialog.dismiss()
                        AlertDialog.Builder(this@ContactsProfileActivity)
                            .setTitle(R.string.error_saving_image)
                            .setMessage(R.string.disk_full)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    }

                    override fun onSuccess() {
                        // A reload stores the updated entity as the active user; the wait dialog
                        // closes after the reload starts.
                        loadContact()
                        saveDialog.dismiss()
                    }
                })
            }
        })
        signalsHelper.register(UsersUpdatedSignal::class.java, UsersUpdatedSignal { loadProfile() })
        // Activity results are forwarded to the image picker with their request and result codes
        // unchanged.
        signalsHelper.register(activityResults, ActivityResultListener { requestCode, resultCode, data -> imagePickerService.onActivityResult(requestCode, resultCode, data) })
        signalsHelper.register(LaunchListener::class.java, LaunchListener { ServiceLocator.get(PhoneActivityLauncherCommand::class.java).launchPhoneActivity() })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any open picker dialog along with the activity.
        imagePickerService.dismissDialog()
    }

    private fun setupMenu() {
        setupNavigation()
        val menu = binding.profileToolbar.menu
        setupCallMenuItem(menu)
        setupLinkMenuItem(menu)
        setupDeleteMenuItem(menu)
        setupBlockMenuItem(menu)
        setupShareMenuItem(menu)
    }

    private fun setupBlockMenuItem(menu: Menu) {
        val item = menu.findItem(R.id.block)
        if (!ContactValidator.isValid(contact)) {
            item.setVisible(false)
            return
        }
        item.setVisible(true)
        item.setOnMenuItemClickListener {
            BlockCommand().setContact(contact).blockContact()
            true
        }
    }

    private fun setupVipButtons() {
        // Both buttons share one setup; the type, 1 or 2, picks the rule loaded, the dialog's view
        // mode and the label "profile-1" or "profile-2".
        setupVipButton(R.id.vipButton, 1, "vip")
        setupVipButton(R.id.broadcastButton, 2, "broadcast")
    }

    private fun setupVipButton(resId: Int, type: Int, who: String) {
        val button = findViewById<View>(resId)
        // The button is hidden for invalid contacts but keeps its click handler.
        button.setVisibility(if (ContactValidator.isValid(contact)) View.VISIBLE else View.GONE)
        ClickBinder.bind(button, who) {
            val user = contact
            // Ids 0 and -1 are treated as having no stored contact, so a toast asks for a name
            // first.
            if (user == null || user.id == 0L || user.id == -1L) {
                Toast.makeText(this, R.string.set_contact_name_first, Toast.LENGTH_LONG).show()
                return@bind
            }
            // The rule load goes through subscriptionsService.runIfSubscribed with the label
            // "profile-<type>".
            subscriptionsService.runIfSubscribed({
                usersDB.loadVipAsync(type, user.id, object : ResultCallback2<VipCallRule?>() {
                    public override fun onResult(vipCallRule: VipCallRule?) {
                        // The rule arrives in a callback, so the dialog is shown via
                        // runOnUiThread; a null rule is passed on as is.
                        runOnUiThread { showVipDialog(type, vipCallRule) }
                    }
                })
            }, "profile-$type")
        }
    }

    private fun showVipDialog(type: Int, vipCallRule: VipCallRule?) {
        val vipViewManager = VipViewManager()
        val dialogContent = layoutInflater.inflate(R.layout.vip_layout, null, false)
        val alertDialog: AlertDialog = AlertDialog.Builder(this)
            .setView(dialogContent)
            .setOnDismissListener {
                if (!vipViewManager.isDone()) {
                    vipViewManager.buildCommand().setSaveOnExit(false).setSubscriptionSource("vip_contacts").execute()
                }
            }
            .show()
        configureVipPopup(type, vipViewManager, alertDialog, dialogContent, vipCallRule)
        // Runs after the dialog is shown; clears the merge model and loads it again for the
        // current contact.
        refreshMergeState()
    }

    private fun configureVipPopup(type: Int, vipViewManager: VipViewManager, alertDialog: AlertDialog, dialogContent: View, vipCallRule: VipCallRule?) {
        vipViewManager.bind(dialogContent, vipCallRule)
        // Finishing in the manager dismisses the dialog, which runs the dismiss listener above.
        vipViewManager.setOnDone { alertDialog.dismiss() }
        vipViewManager.setViewMode(type)
        vipViewManager.setWhoText(contact?.name + " " + ResourceStrings.getString(R.string.is_calling))
        vipViewManager.setCallback {
            // Returns true only while the edited details no longer match the rule that was loaded.
            !vipViewManager.vipDetails.matches(vipCallRule)
        }
    }
}
