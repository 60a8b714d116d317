/*
 * Lists contacts from UsersDB for merge selection, with each row either a header or a selectable
 * contact. Both the full summary and a search result arrive as a cursor plus a count passed to
 * updateCursor. setCursor hands that cursor to ContactCursorMapper, and readItem maps rows through
 * it. Searches run on App.executor and store the query in MergeModel, where rows read it.
 */
package com.mibevia.beep.merges

import android.database.Cursor
import android.text.TextUtils
import android.view.ViewGroup
import com.mibevia.beep.App
import com.mibevia.beep.ContactCursorMapper
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.CursorAdapter
import com.mibevia.beep.HeaderViewHolder
import com.mibevia.beep.MergeModel
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.main.UserViewHolder

class MergeSingleContactAdapter : CursorAdapter<ContactEntity, UserViewHolder>() {
    private val usersDB: UsersDB by lazy {
        ServiceLocator.get(UsersDB::class.java)
    }

    private val contactMapper = ContactCursorMapper()

    val mergeModel: MergeModel by lazy {
        ServiceLocator.get(MergeModel::class.java)
    }

    fun loadAllContacts() {
        usersDB.loadSummary(object : ResultCallback2<UsersDB.ContactIndex>() {
            // The full list replaces whatever cursor is shown, including any earlier search
            // result.
            override fun onResult(responseData: UsersDB.ContactIndex) {
                updateCursor(responseData.cursor, responseData.count)
            }
        })
    }

    override fun setCursor(cursor: Cursor) {
        contactMapper.setCursor(cursor)
    }

    override fun getItemViewType(position: Int): Int {
        val contact = getItem(position)
        // A contact with type 1 becomes view type 1 and gets a header row; any other type, such as
        // 0, gets -1 and a selectable row.
        return if (contact.type == 1) 1 else -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return if (viewType == 1) HeaderViewHolder(parent)
        else SelectableContactHolder(parent, this)
    }

    override fun readItem(cursor: Cursor, i: Int): ContactEntity? {
        // The index is unused; the mapper reads from the cursor's current position.
        return contactMapper.read(cursor)
    }

    fun search(s: String?) {
        App.executor.execute { performSearch(this, s) }
    }

    companion object {
        fun performSearch(adapter: MergeSingleContactAdapter, s: String?) {
            // The query is saved before the lookup starts, so rows bound afterwards read the new
            // text.
            adapter.mergeModel.searchQuery = s

            // Both null and an empty query fall back to the full contact list.
            if (TextUtils.isEmpty(s)) {
                adapter.loadAllContacts()
            } else {
                // The text is wrapped in % on both sides, so "ann" becomes "%ann%"; the same
                // pattern is passed as both search arguments.
                val querySearch = "%$s%"

                adapter.usersDB.searchCount(querySearch, querySearch,
                    object : ResultCallback2<SearchResponse>() {
                        override fun onResult(responseData: SearchResponse) {
                            adapter.updateCursor(responseData.cursor, responseData.count)
                        }
                    })
            }
        }
    }
}
