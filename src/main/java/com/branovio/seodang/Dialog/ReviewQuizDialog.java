/*
 * Shows a quiz text above an embedded video player that plays one clip between startTime and
 * endTime seconds. Callers store the text, video id and clip bounds with setReviewQuizDialog
 * before the dialog is first shown, because onCreate builds the views from those fields. The
 * player listener drives playback. When the player is ready it loads and starts the clip, and at
 * endTime it pauses and rewinds to startTime. Each pause shows the play overlay and each play
 * hides it. Tapping the overlay replays the clip from its start. The player's own controls are
 * hidden, so playButtonLayout is the only control; isPlaying and player are shared among these
 * callbacks.
 */
package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.branovio.seodang.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.jetbrains.annotations.NotNull;

public class ReviewQuizDialog extends Dialog {
    private View.OnClickListener closeListener;
    private String quizTextString = "";
    private String videoUrl = "";
    /**
     * Clip bounds in seconds. They are unboxed when passed to loadVideo and seekTo and when
     * compared in onCurrentSecond, so a null bound throws NullPointerException there; with the
     * default end of 0 the first progress tick pauses the clip.
     */
    private Float startTime = 0F;
    private Float endTime = 0F;

    public ImageView closeButton;
    public LinearLayout playButtonLayout;
    public ImageView playPauseButton;
    public TextView quizText;
    public YouTubePlayerView playerView;
    /**
     * Null until onReady runs; every later use checks for null first.
     */
    public YouTubePlayer player;
    public boolean isPlaying = false;
    /**
     * Needed by the state callbacks to resolve colors and drawables, so it must be set through
     * setReviewQuizDialog before playback starts.
     */
    Context context;


    public ReviewQuizDialog(@NonNull Context context) {
        super(context, R.style.Theme_myTranslucent);

    }

    public ReviewQuizDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

    }


    public void setReviewQuizDialog(Context context, String quizText, String videoUrl,Float startTime,Float endTime) {
        this.context = context;

        quizTextString = quizText;
        this.videoUrl = videoUrl;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.4f;
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_review_quiz_video);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayout();
        setCancelable(false);
    }

    /**
     * A null listener is ignored and the previously stored one is kept.
     */
    public void setClickListener(View.OnClickListener listener) {
        if (listener != null) {
            closeListener = listener;
        }
    }

    private void setLayout() {

        closeButton = (ImageView) findViewById(R.id.close_btn);
        quizText = (TextView) findViewById(R.id.correct_text);
        playerView =(YouTubePlayerView) findViewById(R.id.youtubePlayer);
        playButtonLayout = (LinearLayout)findViewById(R.id.play_image_button_layout);
        playPauseButton = (ImageView)findViewById(R.id.play_or_pause_button);


        // Uses the text stored by setReviewQuizDialog; it stays empty if that was not called
        // first.
        quizText.setText(quizTextString);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on a result row makes a new dialog, so its player is released here.
                playerView.release();
                dismiss();
            }
        });



        // Every built-in control is hidden, so the overlay below is the only way to restart the
        // clip.
        playerView.getPlayerUiController().showSeekBar(false);
        playerView.getPlayerUiController().showCurrentTime(false);
        playerView.getPlayerUiController().showBufferingProgress(false);
        playerView.getPlayerUiController().showDuration(false);
        playerView.getPlayerUiController().showFullscreenButton(false);
        playerView.getPlayerUiController().showMenuButton(false);
        playerView.getPlayerUiController().showPlayPauseButton(false);
        playerView.getPlayerUiController().showYouTubeButton(false);

        final AbstractYouTubePlayerListener playerListener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NotNull YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                // Starts the video at startTime seconds. The player is then kept in a field
                // because the overlay click handler and the other callbacks use the field, not
                // their parameter.
                youTubePlayer.loadVideo(videoUrl, startTime);
                player = youTubePlayer;

                if(player != null) {
                    player.play();
                    isPlaying = true;
                }
            }

            @Override
            public void onCurrentSecond(@NotNull YouTubePlayer youTubePlayer, float second) {
                super.onCurrentSecond(youTubePlayer, second);

                // Stop at the end of the clip and rewind to its start
                if(second >= endTime) {

                    if(player != null) {
                        player.pause();
                        isPlaying = false;
                        player.seekTo(startTime);
                    }

                }

            }

            @Override
            public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);

                // Reached both from the end-of-clip pause and from pauses inside the player; the
                // overlay is shown again with the play icon.
                if(state == PlayerConstants.PlayerState.PAUSED){
                    isPlaying = false;
                    if(player != null) {
                        player.pause();
                        playButtonLayout.setBackgroundColor(context.getResources().getColor(R.color.youtube_player_play_button_layout));
                        playPauseButton.setImageDrawable(context.getDrawable(R.drawable.icon_play_242x242));
                    }
                }
                else if(state == PlayerConstants.PlayerState.PLAYING){
                    isPlaying = true;
                    playButtonLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    playPauseButton.setImageDrawable(null);

                }
            }

        };

        playerView.addYouTubePlayerListener(playerListener);

        // The player view is also marked disabled and not clickable, along with having its
        // controls hidden.
        playerView.setActivated(false);
        playerView.setClickable(false);
        playerView.setEnabled(false);

        playButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always replays from startTime rather than resuming: a clip paused at 13 of 10 to
                // 15 restarts at 10. Taps before onReady do nothing.
                if(player != null) {
                    player.seekTo(startTime);
                    playButtonLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    playPauseButton.setImageDrawable(null);
                    player.play();
                    isPlaying = true;

                }
            }
        });


        setCancelable(false);
    }
}
