/*
 * Activity, built on the AndroidAnnotations runtime, that lists the contents of one chosen tag. On
 * creation it reads the tag's name, link and id from the launching Intent. After the layout is
 * set, it binds the toolbar title, a content RecyclerView and a Facebook login button into
 * inherited fields and then calls afterView(). UI-facing superclass methods such as dialogs,
 * content refresh and login-state change are moved to the main thread. Fetching, token and
 * permission calls run on BackgroundExecutor. The nested IntentBuilder_ fills the three extras and
 * starts this screen from a Context, platform Fragment or support Fragment.
 */
package com.branovio.seodang;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.branovio.seodang.ObjectModel.ObjectVideo;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class SelectedTagContentsActivity_
    extends SelectedTagContentsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The three extra keys are written by the IntentBuilder_ setters and read by injectExtras_;
     * both sides must use the same constants.
     */
    public final static String TAG_NAME_EXTRA = "tagName";
    public final static String TAG_LINK_EXTRA = "tagLink";
    public final static String TAG_ID_EXTRA = "tagId";
    /**
     * Notifier owned by this activity; init_ registers the activity on it, and the setContentView
     * overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so that init_'s static registration
        // lands on it; the old notifier is kept for restoring.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are read before super.onCreate, so tagName, tagLink and tagId are already set
        // when the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier once registration is done.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here triggers view binding and afterView() only after the
        // superclass's onCreate has finished.
        setContentView(R.layout.selected_tag_contents_activity);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Used by onViewChanged; returns views only after a content view exists.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity on whichever notifier is current, which during onCreate is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so the view fields are rebound and afterView() re-runs each
        // time a content view is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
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

    public static IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The three view fields are filled before afterView() runs; an id absent from the layout
        // leaves its field null.
        toolbarTitle = hasViews.internalFindViewById(R.id.sd_toolbar_title);
        tagContentRecyclerView = hasViews.internalFindViewById(R.id.seleted_tag_content_recyclerview);
        facebookLoginButton = hasViews.internalFindViewById(R.id.facebook_login);
        afterView();
    }

    private void injectExtras_() {
        // Each of the three keys is checked on its own, so a missing key leaves only that field
        // unchanged. For example, extras {tagName="news", tagId="7"} set tagName and tagId but
        // keep tagLink as before; a null bundle changes nothing.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(TAG_NAME_EXTRA)) {
                tagName = extras_.getString(TAG_NAME_EXTRA);
            }
            if (extras_.containsKey(TAG_LINK_EXTRA)) {
                tagLink = extras_.getString(TAG_LINK_EXTRA);
            }
            if (extras_.containsKey(TAG_ID_EXTRA)) {
                tagId = extras_.getString(TAG_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new Intent re-runs extraction, overwriting only the fields whose keys it carries.
        injectExtras_();
    }

    @Override
    public void showRetryDialog(final int phase) {
        // Posts the superclass call to the main thread through UiThreadExecutor with zero delay,
        // so background tasks can show the retry dialog.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.showRetryDialog(phase);
            }
        }, 0L);
    }

    @Override
    public void showRetryTokenDialog(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName) {
        // Token retry dialog is shown on the main thread with the three strings captured from the
        // caller.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.showRetryTokenDialog(userId, loginType, snsNickName);
            }
        }, 0L);
    }

    @Override
    public void setContentData() {
        // Content binding runs on the main thread, which lets getTagContents call it after
        // fetching in the background.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.setContentData();
            }
        }, 0L);
    }

    @Override
    public void notifyChange() {
        // Change notification is sent to the main thread where view updates are allowed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.notifyChange();
            }
        }, 0L);
    }

    @Override
    public void changeUserState(final boolean isLogin) {
        // Login-state change is applied on the main thread, even when the token check that decides
        // it runs in the background.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.changeUserState(isLogin);
            }
        }, 0L);
    }

    @Override
    public void retryCheckVideoPermission(@NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SelectedTagContentsActivity myFragment) {
        // The list and activity reference reach the superclass as the same objects captured here,
        // not as copies made by this wrapper.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.retryCheckVideoPermission(videoId, itemList, position, myFragment);
            }
        }, 0L);
    }

    @Override
    public void completeCheckPermission(final boolean canWatch, final int remainTrialCount, final boolean isAlreadyView, @NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SelectedTagContentsActivity myFragment) {
        // Permission outcome is delivered on the main thread with its seven arguments unchanged.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.completeCheckPermission(canWatch, remainTrialCount, isAlreadyView, videoId, itemList, position, myFragment);
            }
        }, 0L);
    }

    @Override
    public void showLoadingDialog() {
        // Loading dialog is always shown through the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SelectedTagContentsActivity_.super.showLoadingDialog();
            }
        }, 0L);
    }

    @Override
    public void getTagContents(final int pageNum, final int size) {
        // Paged content fetch runs on BackgroundExecutor, so this returns at once; pageNum and
        // size go through unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectedTagContentsActivity_.super.getTagContents(pageNum, size);
                } catch (Throwable e) {
                    // A Throwable from the worker is handed to the default uncaught-exception
                    // handler rather than swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName) {
        // Token check off the main thread; results reach the UI through the main-thread wrappers
        // above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectedTagContentsActivity_.super.checkTokenWithUserId(userId, loginType, snsNickName);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refreshTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName, @NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SelectedTagContentsActivity myFragment) {
        // Token refresh in the background, carrying the video id, list, position and activity
        // through to the superclass.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectedTagContentsActivity_.super.refreshTokenWithUserId(userId, loginType, snsNickName, videoId, itemList, position, myFragment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void logUser(@NotNull final String userEmail, @NotNull final String userNickname) {
        // User details are sent through the superclass on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectedTagContentsActivity_.super.logUser(userEmail, userNickname);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void registUserPushKey() {
        // Push-key registration runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectedTagContentsActivity_.super.registUserPushKey();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkVideoPermission(@NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SelectedTagContentsActivity myFragment) {
        // Background permission check; completeCheckPermission and retryCheckVideoPermission are
        // its main-thread counterparts with the same video arguments.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SelectedTagContentsActivity_.super.checkVideoPermission(videoId, itemList, position, myFragment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Intent builder for this activity; it stores the launching Fragment, if any, so that
     * startForResult returns the result to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SelectedTagContentsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The Fragment's host Activity is used as the Intent's context.
            super(fragment.getActivity(), SelectedTagContentsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SelectedTagContentsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses the launcher in order: support Fragment, platform Fragment, Activity
            // context, then a plain start.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            }
            else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
                else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    }
                    else {
                        // Last branch: a plain Context starts the activity without a result, so
                        // requestCode has no effect here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can chain follow-up actions on the same context.
            return new PostActivityStarter(context);
        }

        public SelectedTagContentsActivity_.IntentBuilder_ tagName(String tagName) {
            // For example, intent(ctx).tagName("news").tagId("7") stores both extras, which
            // injectExtras_ later copies into tagName and tagId.
            return super.extra(TAG_NAME_EXTRA, tagName);
        }

        public SelectedTagContentsActivity_.IntentBuilder_ tagLink(String tagLink) {
            // Stores the link under TAG_LINK_EXTRA; passing null still adds the key, so
            // injectExtras_ would set tagLink to null.
            return super.extra(TAG_LINK_EXTRA, tagLink);
        }

        public SelectedTagContentsActivity_.IntentBuilder_ tagId(String tagId) {
            return super.extra(TAG_ID_EXTRA, tagId);
        }

    }

}
