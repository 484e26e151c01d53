// Stand-in for ExoMedia's VideoView, written from this app's calls; not the library's code. Plays through android.widget.VideoView.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet

open class VideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : android.widget.VideoView(context, attrs) {
    private var videoUri: Uri? = null

    override fun setVideoURI(uri: Uri?) {
        videoUri = uri
        super.setVideoURI(uri)
    }

    /** Plays the current video again from its start; false if no video is set. */
    fun restart(): Boolean {
        if (videoUri == null) return false
        seekTo(0)
        start()
        return true
    }
}
