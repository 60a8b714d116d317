package com.mibevia.beep

import android.database.Cursor
import android.database.MatrixCursor

/**
 * Runs an SQL file of res/raw. A file names its values as {name}. bind(name, value, true) passes
 * the value as an SQL parameter (user text); bind(name, value, false) pastes it into the SQL as
 * written (the app's own fragments and numbers). Statements of a script end with ';' at the end
 * of a line; lines starting with -- are comments.
 */
class RawQueryBuilder(private val db: Database, rawResId: Int) {

    private val sql: String = App.context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
    private val values = HashMap<String, Pair<Any, Boolean>>()

    fun bind(name: String, value: Any, quote: Boolean): RawQueryBuilder {
        values[name] = Pair(value, quote)
        return this
    }

    /**
     * With true, runs the file as one query and returns its cursor. With false, runs every
     * statement of the file and returns an empty, closed cursor.
     */
    fun fetch(query: Boolean): Cursor {
        if (query) {
            val (statement, args) = prepare(sql)
            return db.rawQuery(statement, args.map { it.toString() }.toTypedArray())
        }
        for (part in sql.split(STATEMENT_END)) {
            if (part.lines().all { it.isBlank() || it.trim().startsWith("--") }) continue
            val (statement, args) = prepare(part)
            db.execSQL(statement, args.toTypedArray())
        }
        return MatrixCursor(arrayOf()).apply { close() }
    }

    /** The statement with pasted values in place and a '?' for each parameter, and the parameters in order. */
    private fun prepare(statement: String): Pair<String, List<Any?>> {
        val args = ArrayList<Any?>()
        val text = PLACEHOLDER.replace(statement) { match ->
            val name = match.groupValues[1]
            val (value, quote) = values[name] ?: throw IllegalArgumentException("$name is not bound")
            if (quote) {
                args.add(value)
                "?"
            } else {
                value.toString()
            }
        }
        return Pair(text, args)
    }

    companion object {
        private val PLACEHOLDER = Regex("\\{(\\w+)\\}")
        private val STATEMENT_END = Regex(";[ \\t]*(\\r?\\n|$)")
    }
}
