package com.mibevia.beep

/**
 * Brings the database of an older version to the current one. No older schema is known, so its
 * tables are dropped; the schema check that follows creates them anew.
 */
class SchemaUpgrader {
    private var from = 0
    private var to = 0
    private var database: Database? = null

    fun from(version: Int): SchemaUpgrader {
        from = version
        return this
    }

    fun to(version: Int): SchemaUpgrader {
        to = version
        return this
    }

    fun database(database: Database): SchemaUpgrader {
        this.database = database
        return this
    }

    fun run() {
        val db = database ?: return
        if (from >= to) return
        val tables = ArrayList<String>()
        db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite_%' and name <> 'android_metadata'", null).use {
            while (it.moveToNext()) tables.add(it.getString(0))
        }
        for (table in tables) {
            db.execSQL("drop table if exists \"$table\"", arrayOf())
        }
    }
}
