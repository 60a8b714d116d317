/*
 * Feeds a RecyclerView a fixed list of settings rows, each pairing a title, an optional icon, an
 * event name and a click action, which SettingsViewHolder draws by position. Most actions open
 * another screen through SystemUtils. The key sound row is the only one that changes: a click
 * toggles SoundSettings, then updates that row's icon and redraws just that row.
 */
package com.mibevia.beep.settings_ui

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.ContactUsCommand
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SoundSettings
import com.mibevia.beep.block.BlockCallsActivity
import com.mibevia.beep.merges.MergeContactsActivity
import com.mibevia.beep.ui.activity.LanguagesActivity
import com.mibevia.beep.utils.SystemUtils
import com.mibevia.beep.vip.VipActivity

class SettingsAdapter : RecyclerView.Adapter<SettingsViewHolder>() {

    /**
     * Declared before items because building the array calls getSoundIcon, which reads this
     * delegate; if it were declared later, the delegate would not exist yet.
     */
    private val soundSettings by lazy {
        ServiceLocator[SoundSettings::class.java]
    }

    private val items = arrayOf(
        SettingsItem(
            R.string.merge_contacts,
            eventName = "merge_contacts"
        ) {
            openMergeContacts()
        },
        SettingsItem(
            R.string.vip_contacts,
            R.drawable.vip_yellow_star,
            eventName = "vip_yellow_star"
        ) {
            openVipContacts()
        },
        SettingsItem(
            R.string.broadcast,
            R.drawable.broadcast,
            eventName = "broadcast"
        ) {
            openBroadcastVip()
        },
        SettingsItem(
            R.string.blocked_calls,
            R.drawable.block_icon,
            eventName = "block_icon"
        ) {
            openBlockedCalls()
        },
        SettingsItem(
            R.string.change_language,
            eventName = "change_language"
        ) {
            openLanguages()
        },
        SettingsItem(
            R.string.key_sound,
            getSoundIcon(),
            eventName = "mute_key_sounds"
        ) {
            // Toggling before refreshing lets getSoundIcon read the new state, since the icon was
            // chosen once when the array was built.
            soundSettings.toggleSound()
            refreshSoundItem()
        }.also {
            // Saves this row for refreshSoundItem; it is assigned while the array is built, before
            // any click can happen.
            soundItem = it
        },
        SettingsItem(
            R.string.contact_us,
            eventName = "contact_us"
        ) {
            ContactUsCommand().execute()
        }
    )
    private lateinit var soundItem: SettingsItem

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * An iconRes of 0, the default, means no icon, and the view holder also hides -1. It is a var
     * only so the key sound row can swap its drawable.
     */
    class SettingsItem(
        val titleRes: Int,
        var iconRes: Int = 0,
        val eventName: String,
        val listener: View.OnClickListener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        return SettingsViewHolder(parent)
    }

    private fun getSoundIcon(): Int {
        return if (soundSettings.isSoundEnabled) {
            R.drawable.ic_baseline_volume_up_24
        } else {
            R.drawable.ic_baseline_volume_off_24
        }
    }

    private fun refreshSoundItem() {
        soundItem.iconRes = getSoundIcon()
        // SettingsItem is not a data class, so indexOf matches by identity, finds index 5 and
        // redraws only that row.
        notifyItemChanged(items.indexOf(soundItem))
    }

    private fun openVipContacts() {
        SystemUtils.launchActivity(VipActivity::class.java, bundle = bundleOf("type" to 1))
    }

    private fun openBroadcastVip() {
        SystemUtils.launchActivity(VipActivity::class.java, bundle = bundleOf("type" to 2))
    }

    private fun openMergeContacts() {
        SystemUtils.launchActivity(MergeContactsActivity::class.java)
    }

    private fun openLanguages() {
        SystemUtils.launchActivity(LanguagesActivity::class.java)
    }

    private fun openBlockedCalls() {
        SystemUtils.launchActivity(BlockCallsActivity::class.java, bundle = bundleOf("type" to 2))
    }
}
