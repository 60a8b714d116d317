/*
 * Undoes the audio changes made by VipCallCommand as soon as the call leaves the ringing state: it
 * restores the ring volume, stops and releases the ringtone player, then restores the music
 * volume. Each step is guarded by a CallModel flag or a null player, and the flag is cleared when
 * the step runs. Later state changes, such as answered followed by disconnected, therefore do
 * nothing the second time.
 */
package com.mibevia.beep.call.commands

import android.content.Context
import android.media.AudioManager
import android.telecom.Call
import com.mibevia.beep.App
import com.mibevia.beep.CallStateListener
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.Logger
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.call.CallModel

class RingtoneCommand : CallStateListener {

    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val logger = Logger.create("RingtoneCommand")

    override fun onCallStateChanged(state: Int) {
        // Any state other than ringing triggers the cleanup, for example answering, holding or
        // disconnecting.
        if (state != Call.STATE_RINGING) {
            restoreRingVolume()
            stopPlayer()
            restoreMusicVolume()
        }
    }

    private fun restoreRingVolume() {
        if (!callModel.ringVolumeRaised) {
            return
        }
        logger.log("Rolling back ring sound")
        // The flag is cleared first, so each raise is rolled back at most once.
        callModel.ringVolumeRaised = false
        val audioManager: AudioManager = App.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_RING, callModel.savedRingVolume, 0)
    }

    // The music stream that VipCallCommand raised for its ringtone goes back to the saved volume.
    private fun restoreMusicVolume() {
        if (!callModel.musicVolumeRaised) {
            return
        }
        callModel.musicVolumeRaised = false
        val audioManager: AudioManager = App.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, callModel.savedMusicVolume, 0)
    }

    private fun stopPlayer() {
        // The player is null when no ringtone was played or it was already released.
        val ringtonePlayer = callModel.ringtonePlayer ?: return
        logger.log("stopRingtone")
        try {
            if (ringtonePlayer.isPlaying) {
                ringtonePlayer.stop()
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        // Release sits in its own try block, so it still runs when stop throws.
        try {
            ringtonePlayer.release()
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        // Clearing the player makes later state changes skip this method.
        callModel.ringtonePlayer = null
    }
}
