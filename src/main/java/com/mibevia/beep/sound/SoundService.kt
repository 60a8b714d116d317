/*
 * Plays sounds keyed by a raw resource id or a URI, keeping one MediaPlayer per key in a
 * concurrent map. play checks the sound setting and hands the work to App.executor, where
 * playSound reuses or replaces the key's player and posts start or error callbacks to App.handler.
 * Players are released and removed from the map when they are replaced, or when they complete
 * without looping.
 */
package com.mibevia.beep.sound

import android.media.MediaPlayer
import android.net.Uri
import com.mibevia.beep.App
import com.mibevia.beep.DataStore
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SoundSettings
import java.util.concurrent.ConcurrentHashMap

class SoundService : DataStore {

    private val settingsModel by lazy { ServiceLocator.get(SoundSettings::class.java) }
    private val players = ConcurrentHashMap<Any, MediaPlayer>()

    private fun createPlayer(key: Any): MediaPlayer {
        // Int keys are raw resource ids; any other key goes through toString and Uri.parse.
        val player =
            if (key is Int) {
                MediaPlayer.create(App.context, key)
            } else {
                val uri = Uri.parse(key.toString())
                MediaPlayer.create(App.context, uri)
            }
        player.setOnCompletionListener { handleCompletion(it) }
        players[key] = player
        return player
    }

    /**
     * A soundId of -1 or a disabled sound setting makes this a no-op, and no callback fires.
     */
    fun play(soundId: Any, isLoop: Boolean, volume: Float = 1F, callback: PlaybackCallback? = null) {
        if (settingsModel.isSoundEnabled && soundId != -1) {
            App.executor.execute { playSound(soundId, isLoop, volume, callback) }
        }
    }

    fun releasePlayer(player: MediaPlayer) {
        try {
            player.release()
        } catch (exception: Exception) {
            ErrorReporter.report(exception)
        }

        // Matches by identity, so only the entry holding this very player is removed.
        val entry = players.entries.firstOrNull { players[it.key] === player }?.key
        if (entry != null) {
            players.remove(entry)
        }
    }

    fun isPlayerPlaying(player: MediaPlayer): Boolean = try {
        player.isPlaying
    } catch (exception: Exception) {
        ErrorReporter.report(exception)
        false
    }

    fun isPlayerLooping(player: MediaPlayer): Boolean = try {
        player.isLooping
    } catch (exception: Exception) {
        ErrorReporter.report(exception)
        false
    }

    private fun handleCompletion(player: MediaPlayer) {
        App.executor.execute {
            // A looping player is left alive.
            if (!isPlayerPlaying(player) && !isPlayerLooping(player)) {
                releasePlayer(player)
            }
        }
    }

    private fun notifyStart(callback: PlaybackCallback) {
        callback.onStart()
    }

    private fun notifyError(callback: PlaybackCallback) {
        callback.onError()
    }

    private fun playSound(key: Any, shouldLoop: Boolean, volume: Float, callback: PlaybackCallback?) {
        try {
            var currentPlayer = players[key]
            if (currentPlayer != null) {
                try {
                    // A looping request for a sound that is already playing in a loop keeps it
                    // running; every other case releases it and starts a fresh player.
                    if (shouldLoop && isPlayerPlaying(currentPlayer) && isPlayerLooping(currentPlayer)) {
                        return
                    }
                } catch (ignored: Exception) {
                    // ignored
                }
                releasePlayer(currentPlayer)
            }

            currentPlayer = createPlayer(key)
            currentPlayer.start()
            currentPlayer.setVolume(volume, volume)
            currentPlayer.isLooping = shouldLoop

            // Callbacks run on App.handler, not on the executor thread.
            callback?.let { App.handler.post { notifyStart(it) } }
        } catch (exception: Exception) {
            // Any failure, including one from creating or starting the player, is reported and
            // turned into onError.
            ErrorReporter.report(exception)
            callback?.let { App.handler.post { notifyError(it) } }
        }
    }

    interface PlaybackCallback {
        fun onStart()
        fun onError()
    }
}
