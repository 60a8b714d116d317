/*
 * Walks the duplicates in list order inside one transaction. The first selected contact of each
 * group becomes that group's target, and each later selected one is merged into it. Unselected
 * rows and rows without a contact are skipped, so a group with one or no selected contacts is left
 * unchanged. If any statement throws, endTransaction rolls back every group's merge and the
 * callback is never reached.
 */
package com.mibevia.beep

/**
 * Merges the selected contacts of each group (DuplicateContact.groupIndex) into the first selected
 * one: their names, phones, emails, calls, images, VIP rules and blocks move to it, and the merged
 * contacts are deleted.
 */
class DuplicateMerger {
    private var database: Database? = null
    private var contacts: ArrayList<DuplicateContact> = ArrayList()
    private var callback: ResultCallback2<BlockResult>? = null

    fun withDatabase(database: Database): DuplicateMerger {
        this.database = database
        return this
    }

    fun setContacts(contacts: ArrayList<DuplicateContact>): DuplicateMerger {
        this.contacts = contacts
        return this
    }

    fun withCallback(callback: ResultCallback2<BlockResult>?): DuplicateMerger {
        this.callback = callback
        return this
    }

    fun run() {
        val db = database ?: return
        val targets = HashMap<Int, Long>()
        db.beginTransaction()
        try {
            for (duplicate in contacts) {
                if (!duplicate.isSelected) continue
                val id = duplicate.contact?.id ?: continue
                // Example: group 3 holds ids 7, 9 and 12, all selected. 7 becomes the target, then
                // 9 and 12 are merged into it. An id listed twice equals its own target, so it is
                // never merged into itself.
                val target = targets.getOrPut(duplicate.groupIndex) { id }
                if (target != id) {
                    merge(db, id, target)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        callback?.onResult(null)
    }

    private fun merge(db: Database, from: Long, into: Long) {
        // into comes before from, matching the set ? and where ? placeholders of the updates
        // below.
        val intoFrom = arrayOf<Any?>(into, from)
        for (table in arrayOf("names", "phones", "emails", "calls_2")) {
            db.execSQL("update $table set contacts_id = ? where contacts_id = ?", intoFrom)
        }
        // Rows the target already has (same image, same VIP type, already blocked) are dropped.
        for (table in arrayOf("images", "vip", "blocked_contacts")) {
            db.execSQL("update or ignore $table set contacts_id = ? where contacts_id = ?", intoFrom)
            // update or ignore leaves conflicting rows still under from's id, and this delete
            // removes them.
            db.execSQL("delete from $table where contacts_id = ?", arrayOf<Any?>(from))
        }
        // Each of the target's phone, email and image is copied from the merged contact only where
        // the target's own value is null. This has to run before that contact's row is deleted
        // below.
        db.execSQL(
            "update contacts set phone_number = coalesce(phone_number, (select phone_number from contacts where id = ?))," +
                " email_id = coalesce(email_id, (select email_id from contacts where id = ?))," +
                " image = coalesce(image, (select image from contacts where id = ?)) where id = ?", arrayOf<Any?>(from, from, from, into)
        )
        db.delete("contacts", "id = ?", arrayOf(from.toString()))
    }
}
