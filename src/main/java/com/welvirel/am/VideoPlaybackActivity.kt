/*
 * Plays the video from the "URL" extra in an ExoMedia VideoView, starting it on the first prepared
 * event and restarting it whenever it completes, so it loops. alreadyStarted lets only the first
 * prepared event start playback. Any later prepared event pauses the player instead. Playback is
 * paused in onPause. Between onStart and onStop, a connectivity receiver closes the screen when
 * isNetworkAvailable reports false.
 */
package com.welvirel.am

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.devbrackets.android.exomedia.ui.widget.VideoView

class VideoPlaybackActivity: AppCompatActivity() {

    /**
     * Becomes true on the first prepared event and is never cleared, so only that event starts
     * playback.
     */
    private var alreadyStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_playback)
        setStatusBarColor(this, R.color.black)

        findViewById<VideoView>(R.id.video_view).setOnPreparedListener {
            if(!alreadyStarted){
                alreadyStarted = true
                findViewById<VideoView>(R.id.video_view).start()
            }else {
                findViewById<VideoView>(R.id.video_view).pause()
            }
        }

        findViewById<VideoView>(R.id.video_view).setVideoURI(Uri.parse(intent.getStringExtra("URL")))
        // Restarting on completion plays the same URI again from the beginning, giving endless
        // looping.
        findViewById<VideoView>(R.id.video_view).setOnCompletionListener {
            findViewById<VideoView>(R.id.video_view).restart()
        }
    }

    private var receiver: BroadcastReceiver? = null

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver is stored so that onStop can unregister this same instance.
        this.registerReceiver(object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                if (!connectivityAction(intent)) return
                // Skips the sticky broadcast that is delivered on registration, so only a change
                // while the screen is started can finish it.
                if (!isInitialStickyBroadcast)
                    if(!isNetworkAvailable(this@VideoPlaybackActivity)) {
                        this@VideoPlaybackActivity.finish()
                    }
            }
            private fun connectivityAction(intent: Intent): Boolean {
                return ConnectivityManager.CONNECTIVITY_ACTION == intent.action
            }
        }.also { receiver = it }, intentFilter)
    }

    override fun onStop() {
        super.onStop()
        // Registered again by the next onStart.
        unregisterReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
        // Pausing here stops the video when the activity leaves the foreground.
        findViewById<VideoView>(R.id.video_view).pause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged")
    }

    companion object {
        val TAG = VideoPlaybackActivity::class.java.simpleName
        const val TEST_URL = "http://www.html5videoplayer.net/videos/toystory.mp4"
    }
}
