/*
 * Builder-style command: withUserId stores the id, then deleteLog asks the lazily located UsersDB
 * to delete that id's call asynchronously.
 */
package com.mibevia.beep.users.main

import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB

class DeleteLogCommand {
    var userId: Long = 0
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    fun deleteLog() {
        usersDB.deleteCallAsync(userId)
    }

    fun withUserId(id: Long): DeleteLogCommand {
        this.userId = id
        return this
    }
}
