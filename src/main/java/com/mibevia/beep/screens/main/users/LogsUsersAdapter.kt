/*
 * Lists one contact's call history as bubbles on the left or right of a RecyclerView.
 * requestContact loads the rows from UsersDB, and setCursor caches the column positions of the new
 * cursor. readItem builds a LogEntry for each row from those positions. The entry's call type then
 * chooses a left or right LogViewHolder, each with its own layout, colour string and text
 * resource.
 */
package com.mibevia.beep.screens.main.users

import android.database.Cursor
import android.provider.CallLog
import android.view.ViewGroup
import com.mibevia.beep.BaseViewHolder2
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.CursorAdapter
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.LogEntry
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.logs.LogViewHolder

class LogsUsersAdapter : CursorAdapter<LogEntry, BaseViewHolder2<LogEntry>>() {

    /**
     * Column positions set by setCursor; getColumnIndex yields -1 for an absent column, which
     * readItem checks for display_name and image.
     */
    private var displayNameIndex: Int = 0
    private var numberIndex: Int = 0
    private var durationIndex: Int = 0
    private var dateIndex: Int = 0
    private var typeIndex: Int = 0
    private var imageIndex: Int = 0
    private var faceZoomIndex: Int = 0

    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    /**
     * View-type ids shared by getItemViewType and onCreateViewHolder.
     */
    private val leftLogType = 1
    private val rightLogType = 2

    override fun setCursor(cursor: Cursor) {
        displayNameIndex = cursor.getColumnIndex("display_name")
        numberIndex = cursor.getColumnIndex("number")
        durationIndex = cursor.getColumnIndex("duration")
        dateIndex = cursor.getColumnIndex("date")
        typeIndex = cursor.getColumnIndex("type")
        imageIndex = cursor.getColumnIndex("image")
        faceZoomIndex = cursor.getColumnIndex("face_zoom")
    }

    override fun getItemViewType(position: Int): Int {
        // Call types 1, 3, 5 and 6 are shown on the left, everything else on the right
        return when (getItem(position).getType()) {
            CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> leftLogType
            else -> rightLogType
        }
    }

    fun requestContact(contact: ContactEntity?) {
        usersDB.loadCallLogsAsync(contact, object : ResultCallback2<SearchResponse?>() {
            override fun onResult(result: SearchResponse?) {
                // A null result is passed to ErrorReporter and the current cursor stays in place.
                if (result != null) {
                    updateCursor(result.getCursor(), result.getCount())
                } else {
                    ErrorReporter.report(Error("contactEntity is null"))
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<LogEntry> {
        // Left bubbles use left_log with missed_call_at, and right bubbles use right_log with
        // call_not_answered_at, each with its own colour string.
        return if (viewType == leftLogType) {
            LogViewHolder(parent, R.layout.left_log, "#e7b306", R.string.missed_call_at)
        } else if (viewType == rightLogType) {
            LogViewHolder(parent, R.layout.right_log, "#1ecae8", R.string.call_not_answered_at)
        } else {
            LogViewHolder(parent, R.layout.right_log, "#1ecae8", R.string.call_not_answered_at)
        }
    }

    override fun readItem(cursor: Cursor, position: Int): LogEntry {
        val entry = LogEntry()
        entry.setPhoneNumber(cursor.getString(numberIndex))
        // Without a display_name column the name is set to an empty string instead of reading
        // index -1.
        if (displayNameIndex != -1) {
            entry.setDisplayName(cursor.getString(displayNameIndex))
        } else {
            entry.setDisplayName("")
        }
        // Without an image column the entry's image is left untouched.
        if (imageIndex != -1) {
            entry.setImage(cursor.getInt(imageIndex))
        }
        entry.setDuration(cursor.getInt(durationIndex))
        entry.setDate(cursor.getLong(dateIndex))
        entry.setType(cursor.getInt(typeIndex))
        // Only a stored 1 counts as zoomed; 0 or 2 give false.
        entry.setFaceZoom(cursor.getInt(faceZoomIndex) == 1)
        return entry
    }
}
