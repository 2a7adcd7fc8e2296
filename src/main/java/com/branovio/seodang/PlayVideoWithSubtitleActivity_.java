/*
 * Extends PlayVideoWithSubtitleActivity so that launch extras are copied into its fields, its
 * views and click handlers are bound once a content view is set, and selected methods run on the
 * UI thread or a background thread. onCreate registers this activity with its own notifier, reads
 * the extras, runs the superclass onCreate and then sets activity_video_with_subtitle. Each
 * setContentView overload fires the notifier, which calls onViewChanged to assign the view fields,
 * attach listeners and finally call afterView. IntentBuilder_ is the matching launcher: it writes
 * each field under the same key that injectExtras_ reads, and it chooses which component starts
 * the activity.
 */
package com.branovio.seodang;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlayVideoWithSubtitleActivity_
    extends PlayVideoWithSubtitleActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Each key is written by the builder method of the same name and read back by injectExtras_.
     * The value types must match on both sides, because Bundle getters return a default such as 0,
     * 0.0, false or null when the stored type differs.
     */
    public final static String VIDEO_ID_EXTRA = "videoId";
    public final static String START_TIME_EXTRA = "startTime";
    public final static String END_TIME_EXTRA = "endTime";
    public final static String YOUTUBE_VIDEO_ID_EXTRA = "youtubeVideoId";
    public final static String FOCUS_KOREAN_SUB_EXTRA = "focusKoreanSub";
    public final static String FOCUS_VB_EXTRA = "focusVB";
    public final static String SUBTITLE_LINK_EXTRA = "subtitleLink";
    public final static String FOCUS_START_TIME_EXTRA = "focusStartTime";
    public final static String FOCUS_END_TIME_EXTRA = "focusEndTime";
    public final static String IS_BOOKMARK_EXTRA = "isBookmark";
    public final static String STAGE_LEVEL_EXTRA = "stageLevel";
    /**
     * Holds the listener registered in init_ and is fired by every setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ injects the extras before super.onCreate, so the superclass onCreate already sees
        // the launch values; the notifier is installed only during these calls so that the
        // registration lands on this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires the notifier, so view binding and afterView run here, after the
        // superclass onCreate has returned.
        setContentView(R.layout.activity_video_with_subtitle);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // An activity can search its own window, so no stored root view is needed; the result is
        // null when the id is absent from the current layout.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload rebinds after the new content is in place, so calling setContentView again
        // reruns all of onViewChanged, including afterView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up by id and cast to the field types. An id missing from the layout
        // leaves its field null, and the null checks below then skip that listener.
        playerView = ((YouTubePlayerView) hasViews.internalFindViewById(R.id.youtubePlayer));
        wholeRecyclerViewLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.whole_recyclerview_layout));
        previousSubTitleRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.previous_subtitle_recyclerview));
        currentSubTitleRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.current_subtitle_recyclerview));
        nextSubTitleRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.next_subtitle_recyclerview));
        hideCaptionTextView = ((TextView) hasViews.internalFindViewById(R.id.hide_caption_textview));
        nextButton = ((TextView) hasViews.internalFindViewById(R.id.next_button));
        currentSubTitleUpperLine = hasViews.internalFindViewById(R.id.current_subtitle_upperline);
        currentSubTitleBottomLine = hasViews.internalFindViewById(R.id.current_subtitle_bottomline);
        playPauseButtonLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.play_image_button_layout));
        playPauseButton = ((ImageView) hasViews.internalFindViewById(R.id.play_or_pause_button));
        playPauseTutorialImage = ((ImageView) hasViews.internalFindViewById(R.id.play_pause_tutorial_image));
        playPauseTutorialLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.play_pause_tutorial_layout));
        playPauseTutorialL = ((RelativeLayout) hasViews.internalFindViewById(R.id.tutorial_play_pause));
        changeSubtitleTutorialImage = ((ImageView) hasViews.internalFindViewById(R.id.change_subtitle_tutorial_image));
        changeRepeatTutorialImage = ((ImageView) hasViews.internalFindViewById(R.id.change_repeat_tutorial_image));
        scrollTutorialImage = ((RelativeLayout) hasViews.internalFindViewById(R.id.scroll_tutorial_image_layout));
        nextStepTutorialImage = ((ImageView) hasViews.internalFindViewById(R.id.tutorial_next_image));
        closeTutorialImage = ((RelativeLayout) hasViews.internalFindViewById(R.id.close_tutorial_layout));
        tutorialBackgroundLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.tutorial_background_layout));
        subTitleStateImageView = ((ImageView) hasViews.internalFindViewById(R.id.change_subtitle_imageview));
        goToOriginalVideo = ((ImageView) hasViews.internalFindViewById(R.id.go_to_original_video));
        repeatImageView = ((ImageView) hasViews.internalFindViewById(R.id.change_repeat_imageview));
        toolbarTitle = ((RelativeLayout) hasViews.internalFindViewById(R.id.sd_toolbar_title));
        toolbarIcon = ((ImageView) hasViews.internalFindViewById(R.id.toolbar_bookmark_icon));
        // These three views only receive click listeners, so they stay local rather than being
        // kept in fields.
        View view_close_tutorial_image = hasViews.internalFindViewById(R.id.close_tutorial_image);
        View view_change_subtitle_layout = hasViews.internalFindViewById(R.id.change_subtitle_layout);
        View view_change_repeat_layout = hasViews.internalFindViewById(R.id.change_repeat_layout);
        if (goToOriginalVideo!= null) {
            goToOriginalVideo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayVideoWithSubtitleActivity_.this.gotoOriginalVideo();
                }

            });
        }
        if (view_close_tutorial_image!= null) {
            view_close_tutorial_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayVideoWithSubtitleActivity_.this.closeTutorial();
                }

            });
        }
        if (view_change_subtitle_layout!= null) {
            view_change_subtitle_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayVideoWithSubtitleActivity_.this.changeSubtitle();
                }

            });
        }
        if (view_change_repeat_layout!= null) {
            view_change_repeat_layout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayVideoWithSubtitleActivity_.this.changeRepeatState();
                }

            });
        }
        if (nextButton!= null) {
            nextButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayVideoWithSubtitleActivity_.this.clickNext();
                }

            });
        }
        if (playPauseButtonLayout!= null) {
            playPauseButtonLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PlayVideoWithSubtitleActivity_.this.clickPlayButton();
                }

            });
        }
        // Called last, so every view field and click listener is already in place when it runs.
        afterView();
    }

    private void injectExtras_() {
        // Only keys that are present overwrite a field, so a missing extra leaves whatever value
        // the field already held; with no extras at all, nothing changes.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ !=  null) {
            if (extras_.containsKey(START_TIME_EXTRA)) {
                startTime = extras_.getDouble(START_TIME_EXTRA);
            }
            if (extras_.containsKey(END_TIME_EXTRA)) {
                endTime = extras_.getDouble(END_TIME_EXTRA);
            }
            if (extras_.containsKey(YOUTUBE_VIDEO_ID_EXTRA)) {
                youtubeVideoId = extras_.getString(YOUTUBE_VIDEO_ID_EXTRA);
            }
            if (extras_.containsKey(FOCUS_KOREAN_SUB_EXTRA)) {
                focusKoreanSub = extras_.getString(FOCUS_KOREAN_SUB_EXTRA);
            }
            if (extras_.containsKey(FOCUS_VB_EXTRA)) {
                focusVB = extras_.getString(FOCUS_VB_EXTRA);
            }
            if (extras_.containsKey(SUBTITLE_LINK_EXTRA)) {
                subtitleLink = extras_.getString(SUBTITLE_LINK_EXTRA);
            }
            if (extras_.containsKey(FOCUS_START_TIME_EXTRA)) {
                focusStartTime = extras_.getDouble(FOCUS_START_TIME_EXTRA);
            }
            if (extras_.containsKey(FOCUS_END_TIME_EXTRA)) {
                focusEndTime = extras_.getDouble(FOCUS_END_TIME_EXTRA);
            }
            if (extras_.containsKey(VIDEO_ID_EXTRA)) {
                videoId = extras_.getInt(VIDEO_ID_EXTRA);
            }
            if (extras_.containsKey(IS_BOOKMARK_EXTRA)) {
                isBookmark = extras_.getBoolean(IS_BOOKMARK_EXTRA);
            }
            if (extras_.containsKey(STAGE_LEVEL_EXTRA)) {
                stageLevel = extras_.getInt(STAGE_LEVEL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are injected again so the fields follow the new intent; keys absent from it keep
        // the values taken from the earlier intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showFirstDialog() {
        // Queued to the UI thread with no delay, so a call from a background task returns at once
        // and the superclass code touches views only on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayVideoWithSubtitleActivity_.super.showFirstDialog();
            }
        }
        , 0);
    }

    @Override
    public void updateBookmarkState(final boolean flag) {
        // Same UI-thread hand-off; flag is final so the queued task can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayVideoWithSubtitleActivity_.super.updateBookmarkState(flag);
            }
        }
        , 0);
    }

    @Override
    public void showRetryDialog(final int phase, final boolean flag) {
        // phase and flag are both captured, so the dialog uses the values given at call time even
        // though it runs later.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayVideoWithSubtitleActivity_.super.showRetryDialog(phase, flag);
            }
        }
        , 0);
    }

    @Override
    public void succeedGetBookmarkState(final boolean flag) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayVideoWithSubtitleActivity_.super.succeedGetBookmarkState(flag);
            }
        }
        , 0);
    }

    @Override
    public void setSubTitleData() {
        // Lets background code call this directly, because the superclass method always runs on
        // the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PlayVideoWithSubtitleActivity_.super.setSubTitleData();
            }
        }
        , 0);
    }

    @Override
    public void setStageState() {
        // Runs the superclass method on a background thread, and this call returns before that
        // work finishes; any Throwable goes to the default uncaught exception handler instead of
        // being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PlayVideoWithSubtitleActivity_.super.setStageState();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void setBookMark(final boolean flag) {
        // flag is captured by the task, so the background run sees the value it had at call time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PlayVideoWithSubtitleActivity_.super.setBookMark(flag);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getVideoState() {
        // Runs in the background like setStageState, so the caller must not expect the superclass
        // work to be done when this returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PlayVideoWithSubtitleActivity_.super.getVideoState();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getSubTitleList() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PlayVideoWithSubtitleActivity_.super.getSubTitleList();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, depending on which constructor is used, and
         * startForResult checks them to decide who receives the result.
         */
        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PlayVideoWithSubtitleActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PlayVideoWithSubtitleActivity_.class);
            fragment_ = fragment;
        }

        /**
         * Keeping the fragment lets startForResult route the result back to the fragment rather
         * than to its host activity.
         */
        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), PlayVideoWithSubtitleActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then an Activity
            // context, so the result returns to whichever component launched it; a plain Context
            // cannot receive results, so it starts the activity without a request code.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned object wraps the same context, so the caller can chain a transition
            // after the launch.
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ startTime(double startTime) {
            // Passing a double keeps getDouble in injectExtras_ from falling back to 0.0.
            return super.extra(START_TIME_EXTRA, startTime);
        }

        public IntentBuilder_ endTime(double endTime) {
            // Read back with getDouble; an int argument widens to double at compile time, so it is
            // never stored as an int.
            return super.extra(END_TIME_EXTRA, endTime);
        }

        public IntentBuilder_ youtubeVideoId(String youtubeVideoId) {
            // A null string is still stored under a present key, so injectExtras_ would overwrite
            // youtubeVideoId with null.
            return super.extra(YOUTUBE_VIDEO_ID_EXTRA, youtubeVideoId);
        }

        public IntentBuilder_ focusKoreanSub(String focusKoreanSub) {
            return super.extra(FOCUS_KOREAN_SUB_EXTRA, focusKoreanSub);
        }

        public IntentBuilder_ focusVB(String focusVB) {
            return super.extra(FOCUS_VB_EXTRA, focusVB);
        }

        public IntentBuilder_ subtitleLink(String subtitleLink) {
            return super.extra(SUBTITLE_LINK_EXTRA, subtitleLink);
        }

        public IntentBuilder_ focusStartTime(double focusStartTime) {
            return super.extra(FOCUS_START_TIME_EXTRA, focusStartTime);
        }

        public IntentBuilder_ focusEndTime(double focusEndTime) {
            return super.extra(FOCUS_END_TIME_EXTRA, focusEndTime);
        }

        public IntentBuilder_ videoId(int videoId) {
            // Written as an int and read with getInt. Because the key is present, even 0 replaces
            // the field's earlier value.
            return super.extra(VIDEO_ID_EXTRA, videoId);
        }

        public IntentBuilder_ isBookmark(boolean isBookmark) {
            // Written as a boolean; since only the key's presence is tested, false still overrides
            // a field that was true.
            return super.extra(IS_BOOKMARK_EXTRA, isBookmark);
        }

        public IntentBuilder_ stageLevel(int stageLevel) {
            // Written as an int and read with getInt, which matches the int field it fills.
            return super.extra(STAGE_LEVEL_EXTRA, stageLevel);
        }

    }

}
