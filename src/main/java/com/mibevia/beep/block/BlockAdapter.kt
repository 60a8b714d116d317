/*
 * Lists blocked entries from the users database and lets the user remove them. An integer filter
 * bitmask is passed to getBlockCounts, and every change to the mask reloads the list by swapping
 * in the returned cursor. setCursor caches the column indexes that readItem uses to turn each row
 * into a BlockItem. A click from BlockViewHolder unblocks or deletes the entry, then requests a
 * user update and reloads.
 */
package com.mibevia.beep.block

import android.database.Cursor
import android.view.ViewGroup
import com.mibevia.beep.BlockItem
import com.mibevia.beep.BlockResult
import com.mibevia.beep.CursorAdapter
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.UserUpdateService

class BlockAdapter : CursorAdapter<BlockItem, BlockViewHolder>() {

    var filters = 0
    var dataColumnIndex = 0
    var idColumnIndex = 0
    var typeColumnIndex = 0

    /**
     * The UsersDB lookup is deferred until the first load or click, unlike userUpdateService,
     * which is resolved when the adapter is built.
     */
    val usersDBLazy = lazy {
        ServiceLocator.get(UsersDB::class.java)
    }
    private val usersDB: UsersDB
        get() = usersDBLazy.value
    val userUpdateService = ServiceLocator.get(UserUpdateService::class.java)

    /**
     * Indexes are looked up once for each new cursor and reused by readItem. getColumnIndex
     * returns -1 if a column is missing.
     */
    override fun setCursor(cursor: Cursor) {
        dataColumnIndex = cursor.getColumnIndex("data")
        idColumnIndex = cursor.getColumnIndex("id")
        typeColumnIndex = cursor.getColumnIndex("type")
    }

    fun addFilter(filter: Int) {
        // Sets a bit. For example, with filters 1, addFilter(4) gives 5.
        filters = filters or filter
        loadBlocks()
    }

    fun removeFilter(filter: Int) {
        // Clears a bit. For example, with filters 5, removeFilter(1) gives 4; clearing a bit that
        // is not set leaves the mask unchanged.
        filters = filters and filter.inv()
        loadBlocks()
    }

    /**
     * Replaces the whole mask rather than merging it with the bits already set.
     */
    fun updateFilters(filters: Int) {
        this.filters = filters
        loadBlocks()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockViewHolder {
        return BlockViewHolder(this, parent)
    }

    override fun readItem(cursor: Cursor, position: Int): BlockItem {
        val d = BlockItem()
        // Relies on the indexes cached by setCursor for the current cursor.
        d.data = cursor.getString(dataColumnIndex)
        d.type = cursor.getInt(typeColumnIndex)
        d.id = cursor.getInt(idColumnIndex)
        return d
    }

    fun onBlockClicked(data: BlockItem) {
        val callback = object : ResultCallback2<BlockResult?>() {
            override fun onResult(result: BlockResult?) {
                // Runs whatever the result is, even null, so the list is reloaded after every
                // completed unblock or delete.
                userUpdateService.requestUpdate()
                loadBlocks()
            }
        }
        // 1 = contact, 2 = phone number, 4 = region
        when (data.type) {
            1 -> usersDB.unblockContactAsync(data.id, callback)
            // A null data value is sent as an empty string. A type other than the three listed
            // does nothing and triggers no reload.
            2 -> usersDB.unblockPhoneAsync(data.data ?: "", callback)
            4 -> usersDB.deleteRegionAsync(data.data ?: "", callback)
        }
    }

    fun loadBlocks() {
        usersDB.getBlockCounts(filters, object : ResultCallback2<SearchResponse>() {
            override fun onResult(responseData: SearchResponse) {
                updateCursor(responseData.cursor, responseData.count)
            }
        })
    }
}
