/*
 * Builds the dialer keypad as a flat list of 16 `DialerItem`s shown in a four-column grid. Each
 * row holds three digit keys plus one action item (delete, copy, paste or call). In right-to-left
 * layouts every row is mirrored. `bindViews()` must run first: until then both views are null and
 * `setPhoneNumber()` does nothing.
 */
package com.mibevia.beep.screens.main.dialer.view

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.App
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.DialerAdapter
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem

class KeyboardViewController {
    var phoneNumberView: TextView? = null
    var dialerRecycler: RecyclerView? = null
    /**
     * This same list instance is handed to the `DialerAdapter`, and `populateKeys()` fills it
     * after the adapter is set.
     */
    val items = ArrayList<DialerItem>()
    private val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    /**
     * Returns the new item so the caller can still set fields such as `iconResId`.
     */
    private fun addItemOfType(type: DialerItem.Type): DialerItem {
        val item = DialerItem()
        item.type = type
        items += item
        return item
    }

    /**
     * Returns the item so the caller can change its type afterwards, as the 0 key does.
     */
    private fun addKey(digit: String, letters: String, soundResId: Int): DialerItem {
        val item = DialerItem()
        item.digit = digit
        item.letters = letters
        item.soundResId = soundResId
        items += item
        return item
    }

    private fun addIconItem(action: Runnable) {
        val item = DialerItem()
        // Call button drawable
        item.iconResId = 2131231147
        item.action = action
        item.type = DialerItem.Type.ICON
        items += item
    }

    /**
     * The views are looked up first because `setupRecycler()` works on `dialerRecycler`. If a view
     * is missing, the safe calls skip it instead of failing.
     */
    fun bindViews(context: Context, rootView: View) {
        dialerRecycler = rootView.findViewById(R.id.dialerRecycleView)
        phoneNumberView = rootView.findViewById(R.id.phoneNumber)
        setupRecycler(context)
        populateKeys()
    }

    private fun setupRecycler(context: Context) {
        // Four spans over 16 items give four rows of four.
        val layoutManager = GridLayoutManager(context, 4)
        dialerRecycler?.layoutManager = layoutManager
        dialerRecycler?.adapter = DialerAdapter(items)
    }

    /**
     * Clearing first keeps a second `bindViews()` call from doubling the keys. In RTL the rows
     * read DELETE,3,2,1 and, at the bottom, call,#,0,*. LTR gives 1,2,3,DELETE and *,0,#,call.
     */
    private fun populateKeys() {
        items.clear()
        if (App.context.resources.getBoolean(R.bool.is_right_to_left)) {
            addItemOfType(DialerItem.Type.DELETE).iconResId = 2131231027
            addKey("3", "def", R.raw.key_3)
            addKey("2", "abc", R.raw.key_2)
            addKey("1", "", R.raw.key_1)
            addItemOfType(DialerItem.Type.COPY)
            addKey("6", "mno", R.raw.key_6)
            addKey("5", "jkl", R.raw.key_5)
            addKey("4", "ghi", R.raw.key_4)
            addItemOfType(DialerItem.Type.PASTE)
            addKey("9", "wxyz", R.raw.key_9)
            addKey("8", "tuv", R.raw.key_8)
            addKey("7", "pqrs", R.raw.key_7)
            // The dialed number is read when the call item is tapped, not when the keypad is
            // built. Only `phone` is set on the new `ContactEntity` before it goes to
            // `CallCommand`.
            addIconItem(Runnable {
                val contactEntity = ContactEntity()
                contactEntity.phone = dialerModel.dialedNumber
                CallCommand("keyboard").setContact(contactEntity).startCall()
            })
            addKey("#", "", R.raw.hash)
            // The 0 key carries "+" as its letters and is retyped as ZERO after `addKey()` creates
            // it.
            addKey("0", "+", R.raw.key_0).type = DialerItem.Type.ZERO
            addKey("*", "", R.raw.star)
        } else {
            addKey("1", "", R.raw.key_1)
            addKey("2", "abc", R.raw.key_2)
            addKey("3", "def", R.raw.key_3)
            addItemOfType(DialerItem.Type.DELETE).iconResId = 2131231027
            addKey("4", "ghi", R.raw.key_4)
            addKey("5", "jkl", R.raw.key_5)
            addKey("6", "mno", R.raw.key_6)
            addItemOfType(DialerItem.Type.COPY)
            addKey("7", "pqrs", R.raw.key_7)
            addKey("8", "tuv", R.raw.key_8)
            addKey("9", "wxyz", R.raw.key_9)
            addItemOfType(DialerItem.Type.PASTE)
            addKey("*", "", R.raw.star)
            addKey("0", "+", R.raw.key_0).type = DialerItem.Type.ZERO
            addKey("#", "", R.raw.hash)
            addIconItem(Runnable {
                val contactEntity = ContactEntity()
                contactEntity.phone = dialerModel.dialedNumber
                CallCommand("keyboard").setContact(contactEntity).startCall()
            })
        }
    }

    fun setPhoneNumber(dialedNumber: String) {
        phoneNumberView?.text = dialedNumber
    }
}
