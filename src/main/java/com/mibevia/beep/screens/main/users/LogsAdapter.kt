/*
 * Feeds a RecyclerView with rows from UsersDB's call-log count query, held in a cursor. reload
 * starts the asynchronous load and passes the returned cursor and row count to updateCursor. Each
 * row is then read into a ContactEntity through ContactCursorMapper, and the row's contact id
 * picks its layout.
 */
package com.mibevia.beep.screens.main.users

import android.database.Cursor
import android.view.ViewGroup
import com.mibevia.beep.ContactCursorMapper
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.CursorAdapter
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.main.UserViewHolder

class LogsAdapter : CursorAdapter<ContactEntity, UserViewHolder>() {

    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val cursorMapper = ContactCursorMapper()

    /**
     * Hands the cursor to the mapper, which readItem relies on to locate columns.
     */
    override fun setCursor(cursor: Cursor) {
        cursorMapper.setCursor(cursor)
    }

    override fun getItemViewType(position: Int): Int {
        // A contact id of 0 or -1 gives type 1, the log_numer_item layout; any other id, e.g. 42,
        // gives type 0 and user_item.
        val item = getItem(position)
        return if (item.getContactId() == 0L
            || item.getContactId() == -1L
        ) 1 else 0
    }

    fun reload() {
        usersDB.loadCallLogCountsAsync(object : ResultCallback2<SearchResponse>() {
            override fun onResult(responseData: SearchResponse) {
                updateCursor(responseData.cursor, responseData.count)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return when (viewType) {
            0 -> UserViewHolder(parent, R.layout.user_item)
            1 -> UserViewHolder(parent, R.layout.log_numer_item)
            else -> UserViewHolder(parent, R.layout.log_numer_item)
        }
    }

    override fun readItem(cursor: Cursor, position: Int): ContactEntity {
        return cursorMapper.read(cursor)
    }
}
