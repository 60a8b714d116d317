/*
 * When a call starts ringing, asks UsersDB whether the caller's number is blocked, and disconnects
 * the active call when the result says it is.
 */
package com.mibevia.beep.call.commands

import com.mibevia.beep.Logger
import com.mibevia.beep.RingingListener
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.call.CallModel
import com.mibevia.beep.db.UsersDB

class BlockCheckCommand : RingingListener {

    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val logger = Logger.create("blockCheckCommand")

    override fun onRinging() {
        logger.log("onRinging")
        // A private caller has no number: checkBlocked takes an empty one as private.
        val decodedNumber = callModel.decodedNumber ?: ""
        usersDB.checkBlocked(decodedNumber, object : ResultCallback2<Int>() {
            override fun onResult(type: Int) {
                logger.log("block type", type)
                // Any positive block type disconnects the call; 0 or a negative value lets it keep
                // ringing.
                if (type > 0) {
                    disconnectCall()
                }
            }
        })
    }

    private fun disconnectCall() {
        // Disconnecting call
        val call = callModel.activeCall
        // The active call is read when the result arrives, and a null call is skipped.
        call?.disconnect(false, null)
    }
}
