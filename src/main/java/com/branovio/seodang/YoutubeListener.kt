/*
 * Passes the player's ready, state-change and current-second events straight to
 * AbstractYouTubePlayerListener without adding anything, unlike AfterViewListener, which overrides
 * the same callbacks to drive the quiz screen.
 */
package com.branovio.seodang

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class YoutubeListener: AbstractYouTubePlayerListener(){

    override fun onReady(youTubePlayer: YouTubePlayer) {
        super.onReady(youTubePlayer)
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        super.onStateChange(youTubePlayer, state)
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        super.onCurrentSecond(youTubePlayer, second)
    }
}
