package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for android-youtube-player 10's YouTubePlayerView (a web video renderer that can't run
 * here): a black view whose player is ready once the view is attached, and whose clock runs on the
 * main looper while it plays, reporting each step to the listeners. Nothing is fetched or drawn.
 */
public class YouTubePlayerView extends FrameLayout {
    private static final long TICK_MILLIS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();
    private final Player player = new Player();
    private final PlayerUiController uiController = new PlayerUiController();
    private boolean readyPosted, ready, released;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** A 16:9 frame, like the real view: a wrap_content height follows the width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * 9 / 16;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    public boolean addYouTubePlayerListener(final YouTubePlayerListener listener) {
        boolean added = !released && listeners.add(listener);
        if (added && ready) {
            handler.post(() -> {
                if (listeners.contains(listener)) listener.onReady(player);
            });
        }
        return added;
    }

    public boolean removeYouTubePlayerListener(YouTubePlayerListener listener) {
        return listeners.remove(listener);
    }

    /** Stops the clock and drops the listeners; the view plays no more. */
    public void release() {
        released = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!readyPosted && !released) {
            readyPosted = true;
            // The library reports onReady once its web player has loaded; this stub posts it after
            // the first attach, with nothing loaded, and only once per view.
            handler.post(() -> {
                ready = true;
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onReady(player);
            });
        }
    }

    /** The renderer's controls: the stand-in draws none, so there is nothing to show or hide. */
    public static class PlayerUiController {
        public void showSeekBar(boolean show) {}
        public void showCurrentTime(boolean show) {}
        public void showBufferingProgress(boolean show) {}
        public void showDuration(boolean show) {}
        public void showFullscreenButton(boolean show) {}
        public void showMenuButton(boolean show) {}
        public void showPlayPauseButton(boolean show) {}
        public void showYouTubeButton(boolean show) {}
    }

    private class Player implements YouTubePlayer {
        private long positionMillis;
        private boolean playing;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The clock knows no clip length, so it counts on past the clip's end; the library
                // reports ENDED there and stops, which this stub never does.
                positionMillis += TICK_MILLIS;
                float second = positionMillis / 1000f;
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onCurrentSecond(Player.this, second);
                handler.removeCallbacks(this);
                if (playing && !released) handler.postDelayed(this, TICK_MILLIS);
            }
        };

        /** Like the real player, loading a clip starts playing it. */
        @Override
        public void loadVideo(String videoId, float startSeconds) {
            seekTo(startSeconds);
            setPlaying(true);
        }

        @Override
        public void play() {
            setPlaying(true);
        }

        @Override
        public void pause() {
            setPlaying(false);
        }

        @Override
        public void seekTo(float time) {
            positionMillis = Math.round(time * 1000);
        }

        @Override
        public boolean removeListener(YouTubePlayerListener listener) {
            return listeners.remove(listener);
        }

        private void setPlaying(boolean play) {
            if (released || playing == play) return;
            playing = play;
            handler.removeCallbacks(tick);
            if (play) handler.postDelayed(tick, TICK_MILLIS);
            // Only PLAYING and PAUSED are sent here, and onError never is; the library also
            // reports UNSTARTED, BUFFERING, VIDEO_CUED and ENDED as its web player passes through
            // them.
            final PlayerConstants.PlayerState state = play ? PlayerConstants.PlayerState.PLAYING : PlayerConstants.PlayerState.PAUSED;
            handler.post(() -> {
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) l.onStateChange(Player.this, state);
            });
        }
    }
}
