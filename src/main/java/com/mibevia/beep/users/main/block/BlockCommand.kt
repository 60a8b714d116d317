/*
 * Blocks the caller behind a ContactEntity, choosing between a dialog of blocking options and the
 * blocked-calls screen. setContact must run before blockContact, which asks UsersDB for the
 * number's blocked status. On a result of 0, buildBlockDialog offers options that fit either a
 * saved contact or an unknown caller and shows them through the ActivityRunner dispatcher. A
 * choice is handed to UsersDB, to BlockModel behind a subscription check, or to
 * BlockRegionCommand, and the database blocks end by requesting a user update.
 */
package com.mibevia.beep.users.main.block

import android.app.Activity
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.BlockModel
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.block.BlockCallsActivity
import com.mibevia.beep.call.BlockRegionCommand
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.UserUpdateService
import com.mibevia.beep.utils.SystemUtils
import com.mibevia.beep.vip.SubscriptionsService
import java.util.ArrayList

class BlockCommand {
    private val usersDbLazy: UsersDB by lazy {
        ServiceLocator.get(UsersDB::class.java)
    }
    val usersDB: UsersDB
        get() = usersDbLazy
    private val blockModelLazy: BlockModel by lazy {
        ServiceLocator.get(BlockModel::class.java)
    }
    private val blockModel: BlockModel
        get() = blockModelLazy
    private val userUpdateService = ServiceLocator.get(UserUpdateService::class.java)

    private val subscriptionsService = ServiceLocator.get(SubscriptionsService::class.java)
    /**
     * Set only by setContact; calling blockContact first throws because the property is still
     * uninitialized.
     */
    private lateinit var contactEntity: ContactEntity
    private val dialogHost: ActivityRunner = ServiceLocator2.get(ActivityRunner::class.java).dispatcher
    private val emptyContact = ContactEntity()

    fun setContact(contactEntity: ContactEntity?): BlockCommand {
        // A null contact becomes an empty ContactEntity, and returning this lets the call chain
        // into blockContact.
        this.contactEntity = contactEntity ?: emptyContact
        return this
    }

    fun blockContact() {
        val number = contactEntity.phone
        // Without a phone number nothing happens, not even a dialog.
        if (number != null) {
            usersDB.checkBlocked(number, object : ResultCallback2<Int>() {
                override fun onResult(responseData: Int) {
                    when (responseData) {
                        // Only a result of 0 leads to the options dialog; any other value opens
                        // BlockCallsActivity.
                        0 -> buildBlockDialog()
                        else -> openBlockCalls()
                    }
                }
            })
        }
    }

    private fun buildBlockDialog() {
        // Build the list of options for the dialog
        val items = ArrayList<BlockOption>()

        // Contacts without an id are unknown callers
        if (contactEntity.id <= 0) {
            // A number longer than one character can be blocked on its own; a null, empty or
            // one-character phone is offered as a private number instead.
            if (contactEntity.phone != null && contactEntity.phone?.length ?: 0 > 1) {
                items.add(BlockOption(R.string.block_number))
            } else {
                items.add(BlockOption(R.string.block_private_numbers))
            }

            val region = PhoneFormatter.regionOf(contactEntity.phone)
            // The region option appears only when PhoneFormatter resolves a region, whose name is
            // passed with a leading space so the label reads as the resource text followed by the
            // region.
            if (region != "unknown") {
                items.add(BlockOption(R.string.block_regions, " $region"))
            }

            items.add(BlockOption(R.string.block_all_unknown_calls))
        } else {
            // A saved contact gets a single option whose label ends with its name.
            items.add(BlockOption(R.string.block_contacts, " ${contactEntity.name}"))
        }

        // The dispatcher supplies the Activity the dialog needs, since this command holds none.
        dialogHost.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                // Build the dialog
                AlertDialog.Builder(activity)
                    .setTitle("Block Call")
                    .setItems(items.toLabels()) { _, selectedLabelIndex ->
                        // Handle the selected option
                        // Called after blocking is done, requests a user update
                        val refresh = object : ResultCallback2<BlockResult?>() {
                            // Shared by both database blocks so the user list is refreshed once
                            // blocking completes.
                            override fun onResult(result: BlockResult?) {
                                userUpdateService.requestUpdate()
                            }
                        }

                        // Get the label of the selected option
                        when (items[selectedLabelIndex].labelRes) {
                            R.string.block_contacts -> {
                                // Block specific contact
                                usersDB.blockContactAsync(contactEntity, object : ResultCallback2<BlockResult?>() {
                                    override fun onResult(result: BlockResult?) {
                                        refresh.onResult(result)
                                        // Only a contact block closes the host activity after
                                        // refreshing.
                                        activity.finish()
                                    }
                                })
                            }
                            R.string.block_number -> {
                                usersDB.blockPhoneAsync(contactEntity, refresh)
                            }
                            R.string.block_all_unknown_calls -> {
                                // Blocking all unknown or all private calls runs only through
                                // runIfSubscribed, each with its own key string.
                                subscriptionsService.runIfSubscribed({
                                    blockModel.setUnknownCalls(true)
                                }, "unknown_calls")
                            }
                            R.string.block_private_numbers -> {
                                subscriptionsService.runIfSubscribed({
                                    blockModel.setPrivateCalls(true)
                                }, "private_calls")
                            }
                            R.string.block_regions -> {
                                BlockRegionCommand().setSource("block_regions").setContactEntity(contactEntity).execute()
                            }
                            else -> {
                            }
                        }
                    }.show()
            }
        })
    }

    private fun openBlockCalls() {
        SystemUtils.launchActivity(BlockCallsActivity::class.java)
    }

    /**
     * The label is the string resource followed by the arguments joined with spaces; with no
     * arguments it is the resource text alone.
     */
    private class BlockOption(val labelRes: Int, vararg val formatArgs: Any) {
        override fun toString(): String {
            return ResourceStrings.getString(labelRes) + formatArgs.joinToString(" ")
        }
    }

    /**
     * Converts the options, in list order, to the CharSequence array AlertDialog.setItems expects.
     */
    private fun ArrayList<BlockOption>.toLabels(): Array<CharSequence> {
        return this.map { it.toString() }.toTypedArray<CharSequence>()
    }
}
