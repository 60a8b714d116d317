package com.mibevia.beep

import com.mibevia.beep.db.UsersDB

/**
 * Keeps each contact's own phone and email (contacts.phone_number, contacts.email_id) filled from
 * its stored phones and emails, for contacts that got their first one after they were made.
 */
class ContactsUpdater : DataStore {
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    fun refresh() = usersDB.database.write { refresh(it) }

    /** The same, inside an operation already running on the database thread. */
    fun refresh(database: Database) {
        database.execSQL(
            "update contacts set phone_number = (select data from phones where phones.contacts_id = contacts.id order by id limit 1)" +
                " where phone_number is null", arrayOf()
        )
        database.execSQL(
            "update contacts set email_id = (select id from emails where emails.contacts_id = contacts.id order by id limit 1)" +
                " where email_id is null", arrayOf()
        )
    }
}
