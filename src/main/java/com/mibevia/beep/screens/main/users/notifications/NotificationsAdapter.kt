/*
 * Builds the notifications list from two query results by stitching their cursors into one
 * MergeCursor: pending entries first, then a missed-calls section headed by a title row. Rows are
 * read through ContactCursorMapper, and each row's item type plus its contactId choose one of
 * three view holder layouts. reloadItems is asynchronous: UsersDB.loadNotifications delivers the
 * results to a callback, which hands the merged cursor and its row count to updateCursor.
 */
package com.mibevia.beep.screens.main.users.notifications

import android.database.Cursor
import android.database.MatrixCursor
import android.database.MergeCursor
import android.view.ViewGroup
import com.mibevia.beep.ContactCursorMapper
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.CursorAdapter
import com.mibevia.beep.NotificationsService
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.main.UserViewHolder

class NotificationsAdapter : CursorAdapter<ContactEntity, UserViewHolder>() {

    companion object {
        /**
         * CONTACT_ITEM and TITLE_ITEM also appear as item types read from the cursor;
         * NON_CONTACT_ITEM is only produced in getItemViewType.
         */
        private const val CONTACT_ITEM = 1
        private const val TITLE_ITEM = 2
        private const val NON_CONTACT_ITEM = 3
    }

    private val usersDbLazy = lazy { ServiceLocator.get(UsersDB::class.java) }
    private val dataSource = ServiceLocator.get(NotificationsService::class.java)
    private val cursorMapper = ContactCursorMapper()

    private val usersDB: UsersDB get() = usersDbLazy.value

    override fun setCursor(newCursor: Cursor) {
        cursorMapper.setCursor(newCursor)
    }

    override fun getItemViewType(position: Int): Int {
        val contactItem = getItem(position)
        return when (contactItem.itemType()) {
            CONTACT_ITEM -> {
                // A contactId of 0 or -1 marks a number with no saved contact. For example, item
                // type 1 with contactId -1 becomes NON_CONTACT_ITEM and gets the log_numer_item
                // layout. Title rows (type 2) pass through unchanged.
                if (contactItem.contactId == 0L || contactItem.contactId == -1L) {
                    NON_CONTACT_ITEM
                } else {
                    CONTACT_ITEM
                }
            }
            else -> contactItem.itemType()
        }
    }

    /**
     * Returns the number of rows it added, counting the title. For example, a count of 3 adds 4
     * rows, and a count of 0 adds nothing, not even the title.
     */
    private fun addMissedCalls(response: SearchResponse, list: ArrayList<Cursor>): Int {
        if (response.count > 0) {
            var title = ResourceStrings.getString(R.string.missed_call)
            // Every "1" in the localized string is replaced with the count, so with 5 missed calls
            // each "1" becomes "5".
            title = title.replace("1".toRegex(), response.count.toString())
            val titleCursor = createTitleCursor(title)
            list.add(titleCursor)

            list.add(response.cursor)
            return response.count + 1
        }

        return 0
    }

    /**
     * Pending entries get no title row, so the returned size is just the cursor's count.
     */
    private fun addEntries(response: SearchResponse, list: ArrayList<Cursor>): Int {
        if (response.count == 0) {
            return 0
        }
        list.add(response.cursor)
        return response.count
    }

    /**
     * Builds a one-row cursor that holds the title in display_name and TITLE_ITEM in message_type,
     * with every other column null. Its columns are laid out like the data rows so the same mapper
     * can read it.
     */
    private fun createTitleCursor(text: String): Cursor {
        val columns = arrayOf(
                "message_type",
                "call_date",
                "phone_number",
                "normalized",
                "duration",
                "type",
                "geocoded_location",
                "id",
                "display_name",
                "image",
                "slot",
                "default_action"
        )
        val cursor = MatrixCursor(columns)
        cursor.addRow(arrayOf<Any?>(TITLE_ITEM, null, null, null, null, null, null, null, text, null, null, null))
        return cursor
    }

    fun reloadItems() {
        // The query is bounded by NotificationsService.lastTimestamp. The callback expects index 0
        // to hold pending entries and index 1 to hold missed calls.
        usersDB.loadNotifications(object : ResultCallback2<Array<SearchResponse>>() {
            override fun onResult(responseData: Array<SearchResponse>) {
                val list = ArrayList<Cursor>()
                val pendingCallsSize = addEntries(responseData[0], list)
                val missedCallsSize = addMissedCalls(responseData[1], list)

                // This must equal the rows in the merged cursor. For example, 2 pending plus 3
                // missed gives 2 + (3 + 1) = 6.
                val count = pendingCallsSize + missedCallsSize

                if (list.size > 0) {
                    val mergeCursor = MergeCursor(list.toTypedArray())
                    updateCursor(mergeCursor, count)
                } else {
                    // When both results are empty, the adapter gets a null cursor and a count of
                    // zero.
                    updateCursor(null, 0)
                }

            }
        }, dataSource.lastTimestamp)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return when (viewType) {
            CONTACT_ITEM -> UserViewHolder(parent, R.layout.user_item)
            TITLE_ITEM -> TitleViewHolder(parent)
            // Unknown view types fall back to the non-contact layout.
            NON_CONTACT_ITEM -> UserViewHolder(parent, R.layout.log_numer_item)
            else -> UserViewHolder(parent, R.layout.log_numer_item)
        }
    }

    /**
     * The position is not used, because the mapper reads whatever row the cursor is currently on.
     */
    override fun readItem(cursor: Cursor, position: Int): ContactEntity? {
        return cursorMapper.read(cursor)
    }

}
