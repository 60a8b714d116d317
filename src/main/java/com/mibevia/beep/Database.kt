/*
 * Forwards each call straight to the wrapped SQLiteDatabase and passes null as the null-column
 * hack on inserts. It adds no locking or thread checks of its own, so the order of operations
 * comes only from the queue that creates it.
 */
package com.mibevia.beep

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

/** The app's SQLite database as the queued operations of DatabaseQueue see it. */
class Database(val db: SQLiteDatabase) {

    /**
     * args may be null when the SQL has no ? placeholders, and the caller owns the returned cursor
     * and closes it.
     */
    fun rawQuery(sql: String, args: Array<String>?): Cursor = db.rawQuery(sql, args)

    fun query(sql: String): Cursor = db.rawQuery(sql, null)

    fun query(sql: String, args: Array<String>): Cursor = db.rawQuery(sql, args)

    fun compileStatement(sql: String): SQLiteStatement = db.compileStatement(sql)

    fun execSQL(sql: String, args: Array<Any?>) = db.execSQL(sql, args)

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert hits an SQL error.
     */
    fun insert(table: String, values: ContentValues): Long = db.insert(table, null, values)

    /** conflict is one of SQLiteDatabase.CONFLICT_*. */
    fun insert(table: String, conflict: Int, values: ContentValues): Long =
        db.insertWithOnConflict(table, null, values, conflict)

    /**
     * Same as the three-argument insert above, with its arguments in a different order.
     */
    fun insertWithOnConflict(table: String, values: ContentValues, conflict: Int): Long =
        db.insertWithOnConflict(table, null, values, conflict)

    /**
     * A null where updates every row of the table; returns the number of rows changed.
     */
    fun update(table: String, values: ContentValues, where: String?, args: Array<String>?): Int =
        db.update(table, values, where, args)

    fun delete(table: String, where: String?, args: Array<String>?): Int = db.delete(table, where, args)

    /**
     * Each begin needs an endTransaction in a finally block, which commits only if
     * setTransactionSuccessful ran first and otherwise rolls back.
     */
    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()
}
