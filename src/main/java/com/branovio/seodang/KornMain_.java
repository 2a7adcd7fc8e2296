/*
 * Extends KornMain so that its bottom-bar views and ViewPager are bound once the layout is set,
 * and so that three of its methods run off the main thread. onCreate installs this instance's
 * notifier, registers the activity as a listener, runs the superclass onCreate, restores the
 * earlier notifier and sets the layout. Setting the layout calls onViewChanged, which stores
 * views, attaches four click handlers and ends with afterView. No intent extras are copied into
 * fields, and IntentBuilder_ only sets the target class and launches it.
 */
package com.branovio.seodang;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.branovio.seodang.util.NonSwipeableViewPager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class KornMain_ extends KornMain
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns the notifier that was current, which is restored once super.onCreate
    // has returned.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Set after super.onCreate, so onViewChanged and afterView follow all of the superclass setup.
    setContentView(R.layout.korn_frame);
  }

  private void init_(Bundle savedInstanceState) {
    // Only registers the listener; unlike activities that take extras, nothing is read from the
    // intent here.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifying after inflation lets onViewChanged find views in the new layout; each
    // setContentView overload does this.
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
    // Delegates to Activity.findViewById, which gives null for ids missing from the layout, hence
    // the null checks below.
    return findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each field may be null if korn_frame lacks the matching id.
    viewPager = hasViews.internalFindViewById(R.id.main_viewpager);
    iconContent = hasViews.internalFindViewById(R.id.bottom_base_contents_icon);
    iconSearch = hasViews.internalFindViewById(R.id.bottom_base_tag_icon);
    iconBookmark = hasViews.internalFindViewById(R.id.bottom_base_bookmark_icon);
    bookmarkLayout = hasViews.internalFindViewById(R.id.bottom_base_bookmark_layout);
    iconSetup = hasViews.internalFindViewById(R.id.bottom_base_setup_icon);
    mBiimage = hasViews.internalFindViewById(R.id.frame_logo_image);
    // These three layouts are needed only for their click handlers, so they are not kept in
    // fields; bookmarkLayout is a field and is wired below in the same way.
    View view_bottom_base_contents_layout = hasViews.internalFindViewById(R.id.bottom_base_contents_layout);
    View view_bottom_base_tag_layout = hasViews.internalFindViewById(R.id.bottom_base_tag_layout);
    View view_bottom_base_setup_layout = hasViews.internalFindViewById(R.id.bottom_base_setup_layout);
    if (view_bottom_base_contents_layout != null) {
      view_bottom_base_contents_layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          KornMain_.this.onClickContentLayout();
        }
      });
    }
    if (view_bottom_base_tag_layout != null) {
      view_bottom_base_tag_layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          KornMain_.this.onClickSearchLayout();
        }
      });
    }
    if (bookmarkLayout != null) {
      bookmarkLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          KornMain_.this.onClickBookmarkLayout();
        }
      });
    }
    if (view_bottom_base_setup_layout != null) {
      view_bottom_base_setup_layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          KornMain_.this.onClickSetupLayout();
        }
      });
    }
    // Runs after every field and handler above has been set.
    afterView();
  }

  @Override
  public void checkTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName) {
    // The token check runs on BackgroundExecutor and this call returns before it finishes; the
    // three strings are final so the task can capture them.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          KornMain_.super.checkTokenWithUserId(userId, loginType, snsNickName);
        } catch (Throwable e) {
          // A Throwable from the superclass is forwarded to the default uncaught-exception handler
          // rather than being lost inside the task.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void refreshTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          KornMain_.super.refreshTokenWithUserId(userId, loginType, snsNickName);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void registUserPushKey() {
    // Push-key registration is moved off the calling thread in the same way, with failures sent to
    // the default handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          KornMain_.super.registUserPushKey();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Has no extra setters, so a caller can only choose how to launch KornMain_.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

    private Fragment fragment;

    private androidx.fragment.app.Fragment fragmentSupport;

    public IntentBuilder_(Context context) {
      super(context, KornMain_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), KornMain_.class);
      this.fragment = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), KornMain_.class);
      fragmentSupport = fragment;
    }

    /**
     * Prefers the androidx fragment, then the platform fragment, then an Activity context; any
     * other context starts the activity without a result.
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
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }
  }
}
