package com.mibevia.beep

/**
 * Fills phones.normalized, the key that links calls to contacts, for the phones rows that lack
 * it. Runs before calls are linked to their contacts.
 */
class ContactsIndexUpdater {
    private var database: Database? = null

    fun withDatabase(database: Database): ContactsIndexUpdater {
        this.database = database
        return this
    }

    fun run() {
        val db = database ?: return
        db.compileStatement("update phones set normalized = ? where id = ?").use { statement ->
            db.rawQuery("select id, data from phones where normalized is null and data is not null", null).use {
                while (it.moveToNext()) {
                    statement.bindString(1, PhoneFormatter.normalize(it.getString(1)))
                    statement.bindLong(2, it.getLong(0))
                    statement.execute()
                }
            }
        }
    }
}
