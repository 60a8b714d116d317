/*
 * Loads all contacts in id order, then for each enabled key runs a query sorted by key and id,
 * joining rows that share a key in one union-find forest. Contacts are bucketed by their final
 * root, and only buckets of two or more are reported, in the order their first contact appears.
 * Without a database, run returns and never calls back.
 */
package com.mibevia.beep

/**
 * Finds the groups of contacts that look like one person (UsersDB.cleanupBlocked): by the same
 * image (blockPhones), by the same notes (blockRegions; the app keeps no notes, so this finds
 * none) and by the same phone, email or name (blockContacts). Answers the contacts of every group
 * of two or more, group by group, all selected.
 */
class BlockedCallsUpdater {
    private var callback: ResultCallback2<ArrayList<DuplicateContact>>? = null
    private var byImage = false
    private var byNotes = false
    private var byPhoneEmailName = false
    private var database: Database? = null

    fun withCallback(callback: ResultCallback2<ArrayList<DuplicateContact>>?): BlockedCallsUpdater {
        this.callback = callback
        return this
    }

    fun withBlockPhones(byImage: Boolean): BlockedCallsUpdater {
        this.byImage = byImage
        return this
    }

    fun withBlockRegions(byNotes: Boolean): BlockedCallsUpdater {
        this.byNotes = byNotes
        return this
    }

    fun withBlockContacts(byPhoneEmailName: Boolean): BlockedCallsUpdater {
        this.byPhoneEmailName = byPhoneEmailName
        return this
    }

    fun withDatabase(database: Database): BlockedCallsUpdater {
        this.database = database
        return this
    }

    fun run() {
        val db = database ?: return
        val contacts = LinkedHashMap<Long, ContactEntity>()
        val mapper = ContactCursorMapper()
        db.query("select * from contacts order by id").use {
            mapper.setCursor(it)
            while (it.moveToNext()) {
                val contact = mapper.read(it)
                contacts[contact.id] = contact
            }
        }

        // Union-find over contact ids: two contacts sharing a key end in one group.
        val parent = HashMap<Long, Long>()
        // Follows parent links up to an id that has no entry or points to itself; an id that was
        // never joined is its own root.
        fun root(id: Long): Long {
            var r = id
            while (parent[r] != null && parent[r] != r) r = parent[r]!!
            return r
        }
        // Joins each row to the first id of its run of equal keys. For example, rows
        // (a,3),(a,7),(b,2) join 3 and 7 and leave 2 alone. This needs the rows sorted by key.
        fun join(sql: String) {
            db.query(sql).use {
                var lastKey: String? = null
                var first = 0L
                while (it.moveToNext()) {
                    val key = it.getString(0)
                    val id = it.getLong(1)
                    if (key == lastKey) {
                        val a = root(first)
                        val b = root(id)
                        // The larger root goes under the smaller, so each root is the smallest id
                        // of its group; for example, roots 7 and 3 give parent[7]=3.
                        if (a != b) parent[maxOf(a, b)] = minOf(a, b)
                    } else {
                        lastKey = key
                        first = id
                    }
                }
            }
        }
        if (byImage) {
            join("select image, id from contacts where image is not null and image <> 0 order by image, id")
        }
        if (byPhoneEmailName) {
            // The key queries share one forest, so a contact linked to one contact by phone and to
            // another by email puts all three in one group.
            join("select normalized, contacts_id from phones where normalized is not null and normalized <> '' and contacts_id is not null order by normalized, contacts_id")
            join("select lower(data), contacts_id from emails where data is not null and data <> '' and contacts_id is not null order by lower(data), contacts_id")
            join("select lower(trim(display_name)), id from contacts where display_name is not null and trim(display_name) <> '' order by lower(trim(display_name)), id")
        }

        val groups = LinkedHashMap<Long, ArrayList<ContactEntity>>()
        for ((id, contact) in contacts) {
            groups.getOrPut(root(id)) { ArrayList() }.add(contact)
        }
        val result = ArrayList<DuplicateContact>()
        var groupIndex = 0
        for (group in groups.values) {
            if (group.size < 2) continue
            for (contact in group) {
                val duplicate = DuplicateContact()
                duplicate.contact = contact
                duplicate.groupIndex = groupIndex
                duplicate.isSelected = true
                result.add(duplicate)
            }
            // Only reported groups are counted, so the indexes run 0, 1, 2 with no gaps.
            groupIndex++
        }
        // Called synchronously once per run, with an empty list when no group has two contacts.
        callback?.onResult(result)
    }
}
