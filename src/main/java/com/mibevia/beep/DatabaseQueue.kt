package com.mibevia.beep

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.Executors

/**
 * Runs database operations one after another on one background thread, over one connection.
 * read, write and transaction only queue the block; transaction commits it as one transaction
 * (rolled back if it throws). The database is opened by the first operation, on that thread.
 * There is no create hook: the caller makes its tables with its first operation.
 */
class DatabaseQueue private constructor(context: Context, name: String, version: Int, private val upgrade: ((Database, Int, Int) -> Unit)?) {

    private val logger = Logger.create("DatabaseQueue")
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "database").apply { isDaemon = true } }

    private val helper = object : SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: SQLiteDatabase) {
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            upgrade?.invoke(Database(db), oldVersion, newVersion)
        }
    }

    private val database by lazy { Database(helper.writableDatabase) }

    fun read(block: (Database) -> Unit) = enqueue(block)

    fun write(block: (Database) -> Unit) = enqueue(block)

    fun transaction(block: (Database) -> Unit) = enqueue { db ->
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun enqueue(block: (Database) -> Unit) {
        executor.execute {
            try {
                block(database)
            } catch (e: Exception) {
                logger.log("operation failed", e)
                ErrorReporter.report(e)
            }
        }
    }

    class Builder(private val context: Context, private val name: String) {
        private var version = 1
        private var upgrade: ((Database, Int, Int) -> Unit)? = null

        fun onUpgrade(upgrade: (Database, Int, Int) -> Unit): Builder {
            this.upgrade = upgrade
            return this
        }

        fun version(version: Int): Builder {
            this.version = version
            return this
        }

        fun build() = DatabaseQueue(context, name, version, upgrade)
    }
}
