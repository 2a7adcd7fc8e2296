/*
 * Extends DetailSubTitleActivity so its fields are filled from Intent extras, its views are bound
 * once a layout is set, and some of its methods run on a chosen thread. onCreate installs this
 * instance's notifier, registers the activity as a view listener and copies extras into fields. It
 * then runs the superclass onCreate, restores the earlier notifier and sets the layout. Setting
 * the layout triggers onViewChanged, which looks up views, attaches click handlers and finally
 * calls afterView. IntentBuilder_ writes extras under the same key constants that injectExtras_
 * reads, so a caller and this activity agree on names and types.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branovio.seodang.ObjectModel.ObjectFocusSub;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DetailSubTitleActivity_ extends DetailSubTitleActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Each key below is written by an IntentBuilder_ setter and read back in injectExtras_. Changing
   * a string on only one side leaves the matching field unset without any error.
   */
  public final static String YOUTUBE_VIDEO_ID_EXTRA = "youtubeVideoId";

  public final static String FOCUS_KOREAN_SUB_EXTRA = "focusKoreanSub";

  public final static String FOCUS_VB_EXTRA = "focusVB";

  public final static String SUBTITLE_LINK_EXTRA = "subtitleLink";

  public final static String FOCUS_START_TIME_EXTRA = "focusStartTime";

  public final static String FOCUS_END_TIME_EXTRA = "focusEndTime";

  public final static String VIDEO_ID_EXTRA = "videoId";

  public final static String IS_BOOKMARK_EXTRA = "isBookmark";

  public final static String CURRENT_SUB_TITLE_OBJECT_LIST_EXTRA = "currentSubTitleObjectList";

  public final static String STAGE_LEVEL_EXTRA = "stageLevel";

  /**
   * Owned by this instance; onCreate makes it the current notifier, so the listener registered in
   * init_ is attached here.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier hands back whatever notifier was current, so it can be put back once init_
    // and super.onCreate have finished.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Extras are injected before super.onCreate, so the superclass already sees the injected field
    // values there.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after super.onCreate returns, so onViewChanged and afterView run
    // after all of the superclass setup.
    setContentView(R.layout.activity_detail_subtitle);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    // Notifying after the superclass inflates the layout lets onViewChanged find the new views;
    // the other two overloads follow the same order.
    super.setContentView(layoutResID);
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
  public <T extends View> T internalFindViewById(int id) {
    // Delegates to Activity.findViewById, which returns null for an id missing from the current
    // layout; that is why the hookups below check for null.
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Any of these fields may end up null if the layout has no view with that id.
    detailSubTitleRecyclerView = hasViews.internalFindViewById(R.id.detail_subtitle_recyclerview);
    nextButton = hasViews.internalFindViewById(R.id.detail_next_button);
    toolbarTitle = hasViews.internalFindViewById(R.id.sd_toolbar_title);
    toolbarIcon = hasViews.internalFindViewById(R.id.toolbar_bookmark_icon);
    nextStepTutorialImage = hasViews.internalFindViewById(R.id.tutorial_next_image);
    closeTutorialImage = hasViews.internalFindViewById(R.id.close_tutorial_layout);
    tutorialBackgroundLayout = hasViews.internalFindViewById(R.id.tutorial_background_layout);
    detailTutorialImage = hasViews.internalFindViewById(R.id.detail_tutorial_image);
    // Only this view's click handler is needed, so it is kept local rather than stored in a field.
    View view_close_tutorial_image = hasViews.internalFindViewById(R.id.close_tutorial_image);
    if (view_close_tutorial_image != null) {
      view_close_tutorial_image.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          DetailSubTitleActivity_.this.closeTutorial();
        }
      });
    }
    if (nextButton != null) {
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          DetailSubTitleActivity_.this.clickNextButton();
        }
      });
    }
    // Called last so that every field and click handler above is already in place when afterView
    // runs.
    afterView();
  }

  /**
   * A field is overwritten only when its key is present; a missing key leaves the field with the
   * value it already had. For a key stored with a different type, Bundle's typed getters return
   * the type's default, such as 0.0, 0 or false.
   */
  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    // With no extras at all, every field keeps its current value.
    if (extras_!= null) {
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
      if (extras_.containsKey(CURRENT_SUB_TITLE_OBJECT_LIST_EXTRA)) {
        // Read as a parcelable list, matching how currentSubTitleObjectList is written by the
        // builder.
        currentSubTitleObjectList = extras_.getParcelableArrayList(CURRENT_SUB_TITLE_OBJECT_LIST_EXTRA);
      }
      if (extras_.containsKey(STAGE_LEVEL_EXTRA)) {
        stageLevel = extras_.getInt(STAGE_LEVEL_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading extras updates the fields for the new intent, but views are not rebound and
    // afterView is not called again.
    injectExtras_();
  }

  @Override
  public void setSubTitleData() {
    // The superclass body is handed to the main thread through UiThreadExecutor, so callers on
    // worker threads may call it. The caller can return before the body has run.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        DetailSubTitleActivity_.super.setSubTitleData();
      }
    }, 0L);
  }

  @Override
  public void showFirstDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        DetailSubTitleActivity_.super.showFirstDialog();
      }
    }, 0L);
  }

  @Override
  public void showRetryDialog(final int phase, final boolean bookmark) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        DetailSubTitleActivity_.super.showRetryDialog(phase, bookmark);
      }
    }, 0L);
  }

  @Override
  public void updateBookmarkState(final boolean flag) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        DetailSubTitleActivity_.super.updateBookmarkState(flag);
      }
    }, 0L);
  }

  @Override
  public void setStageState() {
    // The superclass body runs on BackgroundExecutor and the call returns at once, so callers must
    // not expect its effects when it returns.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          DetailSubTitleActivity_.super.setStageState();
        } catch (Throwable e) {
          // Any Throwable is handed to the default uncaught-exception handler, so a failure
          // surfaces there instead of ending silently inside the executor task.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void setBookMark(final boolean flag) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          DetailSubTitleActivity_.super.setBookMark(flag);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Builds an Intent aimed at DetailSubTitleActivity_; every setter returns the builder, so calls
   * chain.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment fragmentSupport;

    public IntentBuilder_(Context context) {
      super(context, DetailSubTitleActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), DetailSubTitleActivity_.class);
      this.fragment = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), DetailSubTitleActivity_.class);
      fragmentSupport = fragment;
    }

    /**
     * The launcher is chosen in order: the androidx fragment, then the platform fragment, then the
     * context if it is an Activity.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport!= null) {
        fragmentSupport.startActivityForResult(intent, requestCode);
      } else {
        if (fragment!= null) {
          fragment.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // A non-Activity context, such as an Application, can only start the activity, so no
            // result comes back and requestCode is unused.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public IntentBuilder_ youtubeVideoId(String youtubeVideoId) {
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

    /**
     * Stored as a double, matching the getDouble read in injectExtras_; the int and boolean
     * setters pair with getInt and getBoolean in the same way.
     */
    public IntentBuilder_ focusStartTime(double focusStartTime) {
      return super.extra(FOCUS_START_TIME_EXTRA, focusStartTime);
    }

    public IntentBuilder_ focusEndTime(double focusEndTime) {
      return super.extra(FOCUS_END_TIME_EXTRA, focusEndTime);
    }

    public IntentBuilder_ videoId(int videoId) {
      return super.extra(VIDEO_ID_EXTRA, videoId);
    }

    public IntentBuilder_ isBookmark(boolean isBookmark) {
      return super.extra(IS_BOOKMARK_EXTRA, isBookmark);
    }

    public IntentBuilder_ currentSubTitleObjectList(ArrayList<ObjectFocusSub> currentSubTitleObjectList) {
      return super.extra(CURRENT_SUB_TITLE_OBJECT_LIST_EXTRA, currentSubTitleObjectList);
    }

    public IntentBuilder_ stageLevel(int stageLevel) {
      return super.extra(STAGE_LEVEL_EXTRA, stageLevel);
    }
  }
}
