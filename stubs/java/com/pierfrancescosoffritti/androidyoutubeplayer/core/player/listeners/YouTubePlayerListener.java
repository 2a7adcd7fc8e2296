package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

/**
 * Stand-in for android-youtube-player 10's YouTubePlayerListener: the events the app listens to.
 */
public interface YouTubePlayerListener {
    /**
     * The library's listener also has events such as onVideoDuration and onVideoId.
     */
    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    void onCurrentSecond(YouTubePlayer youTubePlayer, float second);

    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);
}
