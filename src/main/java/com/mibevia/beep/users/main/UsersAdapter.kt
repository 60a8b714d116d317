/*
 * Shows a contact list read from a database cursor, with header rows, a section index for fast
 * scrolling and substring search. reload and setSearchQuery ask UsersDB for data through
 * callbacks. Each result first updates the sections, which are moved to the main thread before the
 * refresh listener runs, and then swaps in the new cursor and row count. Rows are read through a
 * ContactCursorMapper that setCursor keeps on the current cursor, and rows bound in the adapter's
 * first second scale in once each.
 */
package com.mibevia.beep.users.main

import android.animation.Animator
import android.database.Cursor
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import com.mibevia.beep.App
import com.mibevia.beep.ContactCursorMapper
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.CursorAdapter
import com.mibevia.beep.HeaderViewHolder
import com.mibevia.beep.Logger
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SearchModel
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet

class UsersAdapter : CursorAdapter<ContactEntity, UserViewHolder>(), SectionIndexer {
    private val cursorMapper = ContactCursorMapper()
    private var query: String? = ""
    private var sections: Array<UsersDB.ContactIndexEntry> = arrayOf()
    private val logger = Logger.create("usersAdapter")
    /**
     * Resolved from the ServiceLocator on first use rather than when the adapter is built; the
     * getter below only reads it.
     */
    private val searchModelLazy: SearchModel by lazy {
        ServiceLocator.get(SearchModel::class.java)
    }
    private val searchModel: SearchModel
        get() {
            return searchModelLazy
        }
    private val usersDbLazy: UsersDB by lazy {
        ServiceLocator.get(UsersDB::class.java)
    }
    private val usersDB: UsersDB
        get() {
            return usersDbLazy
        }

    fun animateEntrance(view: View?, position: Int) {
        // Animates only in the first 1000 ms after creationTime and only once per view, since
        // HashSet.add returns false for a view already seen; at position 10 the start is delayed
        // 300 ms, so rows cascade in.
        if (System.currentTimeMillis() - creationTime < 1000 && animatedViews.add(view)) {
            view?.scaleX = 0.2f
            view?.scaleY = 0.2f
            view?.animate()
                    ?.setListener(ScaleAnimatorListener(view))
                    ?.scaleX(1f)
                    ?.scaleY(1f)
                    ?.setDuration(200)
                    ?.setStartDelay(position * 30L)?.start()
        }
    }

    private var creationTime = System.currentTimeMillis()
    /**
     * Holds each view that has started an entrance animation, so a rebound view is not animated
     * again.
     */
    private val animatedViews = HashSet<View?>()
    private var refreshListener: Runnable? = null
    fun setRefreshListener(refreshListener: Runnable?) {
        this.refreshListener = refreshListener
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        animateEntrance(holder.itemView, position)
    }

    fun updateSections(sections: ArrayList<UsersDB.ContactIndexEntry>?) {
        // The database answers on its own thread; the listener draws the strip on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            App.handler.post { updateSections(sections) }
            return
        }
        // A null list becomes an empty array, for which getPositionForSection returns -1.
        this.sections = sections?.toTypedArray() ?: arrayOf()
        refreshListener?.run()
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 marks a header row and every other row maps to -1; onCreateViewHolder pairs these
        // with HeaderViewHolder and the user_item layout.
        return when (getItem(position).type) {
            1 -> 1
            else -> -1
        }
    }

    /**
     * Restores full scale when an entrance animation is cancelled, so the view is not left shrunk
     * at 0.2.
     */
    class ScaleAnimatorListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {
            view.scaleX = 1f
            view.scaleY = 1f
        }

        override fun onAnimationRepeat(animation: Animator) {}

    }

    override fun setCursor(cursor: Cursor) {
        cursorMapper.setCursor(cursor)
    }

    override fun getSections(): Array<UsersDB.ContactIndexEntry> {
        return sections
    }

    /**
     * Out-of-range sections are clamped: with three entries, section 5 returns the row of entry 2
     * and section -1 the row of entry 0.
     */
    override fun getPositionForSection(section: Int): Int {
        return when {
            sections.isEmpty() -> -1
            section >= sections.size -> sections[sections.size - 1].rowNumber
            section < 0 -> sections[0].rowNumber
            else -> sections[section].rowNumber
        }
    }

    override fun getSectionForPosition(position: Int): Int {
        var index = Arrays.binarySearch(sections, 0, sections.size, position)
        if (index < 0) {
            // A miss returns minus the insertion point minus one, so -3 becomes index 2, the entry
            // where the position would be inserted.
            index = -index - 1
        }
        return index
    }

    fun reload() {
        logger.log("init")
        query = ""
        usersDB.loadSummary(object : ResultCallback2<UsersDB.ContactIndex>() {
            override fun onResult(responseData: UsersDB.ContactIndex) {
                updateSections(responseData.entries)
                updateCursor(responseData.cursor, responseData.count)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return when (viewType) {
            1 -> {
                HeaderViewHolder(parent)
            }
            else -> {
                UserViewHolder(parent, R.layout.user_item)
            }
        }
    }

    override fun readItem(cursor: Cursor, position: Int): ContactEntity {
        return cursorMapper.read(cursor)
    }

    fun setSearchQuery(text: String?) {
        // A null current query compares as empty, so passing the current text again, or an empty
        // string when none is set, does nothing.
        if ((query ?: "") == text) {
            return
        }
        query = text
        searchModel.setQuery(text)
        when {
            TextUtils.isEmpty(text) -> reload()
            else -> {
                logger.log("search")
                // Wraps the text in % wildcards, so "ann" becomes "%ann%" and matches it anywhere;
                // the same pattern goes to both filter arguments.
                val textFilter = "%$text%"
                usersDB.searchCount(textFilter, textFilter,
                        object : ResultCallback2<SearchResponse>() {
                            override fun onResult(responseData: SearchResponse) {
                                // Search results carry no section index, so the index is emptied
                                // before the new cursor is shown.
                                updateSections(arrayListOf<UsersDB.ContactIndexEntry>())
                                updateCursor(responseData.cursor, responseData.count)
                            }
                        })
            }
        }
    }
}
