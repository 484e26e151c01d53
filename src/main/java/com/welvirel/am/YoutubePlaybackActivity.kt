/*
 * Pulls a YouTube video id out of the "URL" extra and plays it in a YouTubePlayerView. Loading
 * waits until the player reports it is ready. At that point the video is loaded from zero seconds,
 * the view goes full screen and playback is requested. The player view is released in onDestroy.
 * Between onStart and onStop, a connectivity receiver closes the screen when isNetworkAvailable
 * reports false.
 */
package com.welvirel.am

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.util.regex.Matcher
import java.util.regex.Pattern

class YoutubePlaybackActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_playback)
        setStatusBarColor(this, R.color.black)

        findViewById<YouTubePlayerView>(R.id.youtube_player_view).addYouTubePlayerListener(object: AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // A missing extra becomes an empty string, which never matches. No video is loaded
                // in that case, but the view still goes full screen and play is still called.
                val videoId = extractYTId(intent.getStringExtra("URL") ?: "")
                if (videoId != null) {
                    youTubePlayer.loadVideo(videoId, 0f)
                }
                findViewById<YouTubePlayerView>(R.id.youtube_player_view).enterFullScreen()
                youTubePlayer.play()
            }
        })

    }

    fun extractYTId(ytUrl: String): String? {
        var vId: String? = null
        val pattern: Pattern = Pattern.compile(
                "v=([^#&?]*).*",
                Pattern.CASE_INSENSITIVE
        )
        val matcher: Matcher = pattern.matcher(ytUrl)
        if (matcher.find()) {
            vId = matcher.group(1)
        }
        return vId
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the view frees the player it created.
        findViewById<YouTubePlayerView>(R.id.youtube_player_view).release()
    }

    private var receiver: BroadcastReceiver? = null

    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver is stored so that onStop can unregister this same instance.
        this.registerReceiver(object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                if (!connectivityAction(intent)) return
                // Skips the sticky broadcast that is delivered on registration, so only a loss of
                // network while the screen is started can finish it.
                if (!isInitialStickyBroadcast)
                    if(!isNetworkAvailable(this@YoutubePlaybackActivity)) {
                        this@YoutubePlaybackActivity.finish()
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
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged")
    }

    companion object {
        val TAG = VideoPlaybackActivity::class.java.simpleName
        const val TEST_URL = "https://www.youtube.com/watch?v=_8ewzpPX94Q&t=4s"
    }
}
