/*
 * Plays a looping audio asset in a started service that does not support binding. Each start
 * command builds a Playback, which loads the asset into a MediaPlayer when constructed; play()
 * then prepares it asynchronously, and the prepared listener starts the sound. stop() stops and
 * releases the player, so a Playback cannot be used again afterwards.
 */
package com.welvirel.am.services

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.util.Log
import com.welvirel.am.fragments.WarmUpFragment

class MediaPlayerService : Service() {

    var playback: Playback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start replaces the running player, so it is stopped and released first.
        playback?.stop()
        playback = Playback("warmup_audio.wav")
        playback?.play()
        // If the system kills the service, it recreates it and calls this method again, which
        // builds a fresh player.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        playback?.stop()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    inner class Playback(var filename: String) {
        var player: MediaPlayer = MediaPlayer()

        init {
            try {
                // Any failure while opening or loading the asset is caught below and only printed.
                val descriptor = this@MediaPlayerService.applicationContext?.assets?.openFd(filename)
                player.setDataSource(descriptor!!.fileDescriptor, descriptor.startOffset, descriptor.length)
                player.setLooping(true)
                descriptor.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }
            player.setOnPreparedListener { mp -> mp.start() }
            player.setOnErrorListener { _, what, extra ->
                Log.e(WarmUpFragment.TAG, "$what:$extra")
                // Returning false lets the player go on to its completion listener, which is not
                // set here.
                false
            }

        }

        fun play(): MediaPlayer {
            // This returns at once, and playback begins only when the prepared listener fires.
            player.prepareAsync()
            return player
        }

        fun stop() {
            player.stop()
            player.release()
        }

    }
}
