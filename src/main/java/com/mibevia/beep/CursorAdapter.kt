package com.mibevia.beep

import android.database.Cursor
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a database cursor and the row count that came with it. Rows are read
 * with [readItem] when they are shown. [updateCursor] may be called from the database thread: the new
 * cursor is applied on the main thread, and the one it replaces is closed.
 */
abstract class CursorAdapter<T, VH : BaseViewHolder2<T>> : RecyclerView.Adapter<VH>() {
    private var cursor: Cursor? = null
    private var count = 0

    /** Called once for each new cursor, before any of its rows is read (column indexes go here). */
    open fun setCursor(cursor: Cursor) {
    }

    /** Reads the row the cursor stands on. */
    abstract fun readItem(cursor: Cursor, position: Int): T?

    fun updateCursor(cursor: Cursor?, count: Int) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            App.handler.post { updateCursor(cursor, count) }
            return
        }
        val old = this.cursor
        this.cursor = cursor
        this.count = if (cursor == null) 0 else count
        cursor?.let { setCursor(it) }
        if (old != null && old !== cursor) {
            old.close()
        }
        notifyDataSetChanged()
    }

    @Suppress("UNCHECKED_CAST")
    fun getItem(position: Int): T {
        val cursor = cursor!!
        cursor.moveToPosition(position)
        return readItem(cursor, position) as T
    }

    override fun getItemCount(): Int = count

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position), position)
    }
}
