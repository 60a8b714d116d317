/*
 * Handles a ringing call for a VIP user: it loads the caller's VIP rules and call logs from
 * UsersDB, then either answers the call itself or makes it louder. Making it louder means raising
 * the ring stream in normal ringer mode, or else playing the default ringtone on the music stream
 * at full volume. Everything it changes is recorded in CallModel: the raised flags, the saved
 * volumes, the ringtone player and speakerOnAnswer. RingtoneCommand reads these to undo the
 * changes once ringing ends, and SpeakerRequestCommand reads speakerOnAnswer to turn on the
 * speaker.
 */
package com.mibevia.beep.call

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.CallLog
import android.telecom.Call
import android.telecom.VideoProfile
import com.mibevia.beep.App
import com.mibevia.beep.LogEntry
import com.mibevia.beep.Logger
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.VipCallRule
import com.mibevia.beep.VipContactResult
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.vip.VipModel

class VipCallCommand {

    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val logger = Logger.create("VipCallCommand")
    private val vipModel by lazy { ServiceLocator.get(VipModel::class.java) }

    fun checkVipDetails() {
        if (!vipModel.isVip) {
            return
        }
        val call = callModel.activeCall
        val decodedNumber = callModel.decodedNumber
        // Only a call that is still ringing and has a decoded number is checked; an answered call
        // or a private caller ends here.
        if (call == null || call.state != Call.STATE_RINGING || decodedNumber == null) {
            logger.log("no calls")
            return
        }
        logger.log("getting vip details")
        usersDB.loadVipContacts(decodedNumber, object : ResultCallback2<VipContactResult>() {
            override fun onResult(result: VipContactResult) {
                logger.log("onVipDetails", result?.vipRules?.size ?: 0, result)
                if (result == null || result.vipRules.size == 0) {
                    return
                }
                var shouldAnswer = false
                var shouldRing = false
                // Action 1 raises the volume, action 2 answers the call
                for (rule in result.vipRules) {
                    when (rule.type) {
                        1 -> {
                            shouldRing = isVipCall(rule, result.logs)
                        }
                        2 -> {
                            shouldAnswer = isVipCall(rule, result.logs)
                        }
                    }
                }
                // Answering wins over ringing: if both flags are true, only scheduleAnswer runs.
                if (shouldAnswer) {
                    scheduleAnswer()
                } else if (shouldRing) {
                    updateVolume()
                }
            }
        })
    }

    // Counts the most recent consecutive missed calls within the rule's time window
    private fun isVipCall(rule: VipCallRule, logs: List<LogEntry?>): Boolean {
        // Converts the window to milliseconds, e.g. 5 minutes gives 300000 ms.
        val maxTime = rule.minutes * 60 * 1000L
        var verified = 0
        for (entry in logs) {
            // Counting stops at the first entry that is not a missed call, so only the unbroken
            // run of missed calls at the start of the list counts.
            if (entry!!.type != CallLog.Calls.MISSED_TYPE) {
                break
            }
            val since = System.currentTimeMillis() - entry.date
            // E.g. with a 10-minute window, missed calls 2 and 4 minutes old followed by one 15
            // minutes old give verified = 2.
            if (since < maxTime) {
                verified++
            } else {
                break
            }
        }
        logger.log("verified", verified, rule)
        // E.g. missedCalls 3 needs at least 3 such calls; missedCalls 0 always qualifies.
        return rule.missedCalls <= verified
    }

    private fun updateVolume() {
        logger.log("Updating volume")
        val audioManager: AudioManager = App.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // In normal mode the ring stream is turned up; in silent or vibrate mode the ringtone is
        // played through a MediaPlayer instead.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                raiseVolumeToMax(audioManager)
            }
            else -> playRingtone()
        }
    }

    private fun playRingtone() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // The music stream is raised before playback starts, because a MediaPlayer plays on the
        // music stream by default.
        raiseRingVolume()
        // create gives null when the default ringtone cannot be played (for example a silent one).
        val mediaPlayer: MediaPlayer? = MediaPlayer.create(App.context, uri)
        mediaPlayer?.start()
        // RingtoneCommand.stopPlayer stops and releases this player once the call leaves the
        // ringing state; a null here leaves nothing to stop.
        callModel.ringtonePlayer = mediaPlayer
    }

    private fun raiseRingVolume() {
        val audioManager = App.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // When the volume is already at max, nothing is saved and musicVolumeRaised stays false,
        // so RingtoneCommand skips the restore.
        if (currentVolume == maxVolume) {
            return
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)
        callModel.musicVolumeRaised = true
        callModel.savedMusicVolume = currentVolume
    }

    private fun scheduleAnswer() {
        // Set before the answer is posted so that SpeakerRequestCommand routes audio to the
        // speaker when the phone becomes active.
        callModel.speakerOnAnswer = true
        // The call is read again after the one-second delay, because it may have ended or been
        // replaced in the meantime.
        App.handler.postDelayed({
            val call = callModel.activeCall
            if (call == null) {
                logger.log("Call is null")
                return@postDelayed
            }
            logger.log("Answering", call, call.details?.handle, call.details?.callerDisplayName)
            call.answer(VideoProfile.STATE_AUDIO_ONLY)
            logger.log("Answer request sent")
        }, 1000L)
    }

    private fun raiseVolumeToMax(audioManager: AudioManager) {
        val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
        val streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
        // Nothing is recorded here, so ringVolumeRaised stays false and there is nothing to roll
        // back.
        if (streamVolume == streamMaxVolume) {
            logger.log("Volume already on max")
            return
        }
        audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0)
        // The flag and the saved volume let RingtoneCommand restore the ring volume later.
        callModel.ringVolumeRaised = true
        callModel.savedRingVolume = streamVolume
    }

}
