package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

/**
 * Stand-in for android-youtube-player 10's AbstractYouTubePlayerListener: every event ignored,
 * for subclasses to override the ones they need.
 */
public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override
    public void onReady(YouTubePlayer youTubePlayer) {}

    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {}

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {}

    @Override
    public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {}
}
