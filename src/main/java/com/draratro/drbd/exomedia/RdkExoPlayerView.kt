/*
 * A StyledPlayerView that also stores an IRdkMediaPlayer given through setRdkMediaPlayer and makes
 * an optional close control stop playback.
 */
package com.draratro.drbd.exomedia

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer
import com.draratro.drbd.epubreader2.media2.IRdkPlayerView
import com.draratro.drbd.reader.other.jp.R

open class RdkExoPlayerView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet?, defStyleAttr: Int = 0
) : StyledPlayerView(context, attributeSet, defStyleAttr), IRdkPlayerView {

    @JvmField
    var rdkMediaPlayer : IRdkMediaPlayer? = null
    override fun setRdkMediaPlayer(player: IRdkMediaPlayer) {
        rdkMediaPlayer = player
    }

    companion object {const val defaultFlags = 0}

    init {
        // If the layout lacks exo_close the lookup yields null and no listener is set; the click
        // reads player when tapped, not at construction, so a player attached later is the one
        // stopped.
        findViewById<View>(R.id.exo_close)?.setOnClickListener { player?.stop() }
    }

}
