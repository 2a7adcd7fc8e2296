package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

/**
 * Stand-in for android-youtube-player 10's YouTubePlayer: the calls the app makes on a ready
 * player (times in seconds).
 */
public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void seekTo(float time);

    boolean removeListener(YouTubePlayerListener listener);
}
