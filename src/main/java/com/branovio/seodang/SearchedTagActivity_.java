/*
 * Two-screen tag search Activity, built on the AndroidAnnotations runtime, that a superclass
 * drives. When created, it reads the search keyword from the launching Intent's extras. After the
 * layout is set, it binds the toolbar title, two RecyclerViews and a Facebook login button into
 * inherited fields and then calls afterView(). Methods that update dialogs, lists or login state
 * are sent to the main thread. Network-style calls such as token checks, tag and video fetches and
 * permission checks run on BackgroundExecutor instead. The nested IntentBuilder_ builds the
 * launching Intent and starts this screen from a Context, a platform Fragment or a support
 * Fragment.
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

public final class SearchedTagActivity_ extends SearchedTagActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra key shared by IntentBuilder_.searchTagKeyword(), which writes it, and injectExtras_(),
     * which reads it, so the two stay in step only while both use this constant.
     */
    public final static String SEARCH_TAG_KEYWORD_EXTRA = "searchTagKeyword";
    /**
     * Per-instance notifier whose only registered listener is this activity (see init_); the
     * setContentView overrides fire it to trigger view binding.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier as the current one, so that the static registration in
        // init_ attaches this activity to it; the previous notifier is saved for restoring below.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so the superclass's onCreate already sees
        // searchTagKeyword filled in from the Intent.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back whatever notifier was current before, so registrations made after this point
        // don't reach this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate returns, so views are bound and afterView()
        // runs after the superclass's onCreate body, not during it.
        setContentView(R.layout.activity_search_tag);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; it can only find views once a content view has been set,
        // which the setContentView overrides guarantee before notifying.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Static call that registers this activity on the notifier installed in onCreate; if
        // called outside that window it would attach to a different notifier.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload fires the notifier, so views are rebound whichever overload
        // is used; calling setContentView a second time rebinds the fields and runs afterView()
        // again.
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
        // All four inherited view fields are assigned before afterView() is called, so afterView()
        // can rely on them; an id missing from the layout leaves its field null.
        toolbarTitle = hasViews.internalFindViewById(R.id.sd_toolbar_title);
        searchedTagRecyclerView = hasViews.internalFindViewById(R.id.searched_tag_recyclerview);
        searchedVideoRecyclerView = hasViews.internalFindViewById(R.id.searched_video_recyclerview);
        facebookLoginButton = hasViews.internalFindViewById(R.id.facebook_login);
        afterView();
    }

    private void injectExtras_() {
        // If the Intent has no extras bundle, or lacks the keyword key, searchTagKeyword keeps its
        // current value. For example, extras {searchTagKeyword="cat"} set the field to "cat",
        // while an empty bundle leaves it untouched.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SEARCH_TAG_KEYWORD_EXTRA)) {
                searchTagKeyword = extras_.getString(SEARCH_TAG_KEYWORD_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras whenever a new Intent is set, so searchTagKeyword follows the latest
        // Intent; a new Intent without the key keeps the old keyword.
        injectExtras_();
    }

    @Override
    public void showRetryCheckTokenDialog(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName, final int phase) {
        // Runs the superclass method through UiThreadExecutor with zero delay, so it can be called
        // from a background task and still reach views on the main thread; this method returns
        // without waiting for the dialog.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.showRetryCheckTokenDialog(userId, loginType, snsNickName, phase);
            }
        }, 0L);
    }

    @Override
    public void showRetryDialog(final int phase) {
        // Same main-thread hand-off as above; phase is captured as a final local and passed
        // through unchanged.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.showRetryDialog(phase);
            }
        }, 0L);
    }

    @Override
    public void retryCheckVideoPermission(@NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SearchedTagActivity myFragment) {
        // The list, position and activity reference are captured by the Runnable and reach the
        // superclass call as the same objects, so later changes to itemList before the task runs
        // are visible to it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.retryCheckVideoPermission(videoId, itemList, position, myFragment);
            }
        }, 0L);
    }

    @Override
    public void updateTagData() {
        // Tag-list refresh is moved to the main thread, which lets a background fetch such as
        // getSearchTagList call it directly.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.updateTagData();
            }
        }, 0L);
    }

    @Override
    public void updateVideoData() {
        // Video-list refresh is likewise moved to the main thread for callers on worker threads.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.updateVideoData();
            }
        }, 0L);
    }

    @Override
    public void notifyChange() {
        // Main-thread wrapper, so the superclass's change notification runs where UI updates are
        // allowed.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.notifyChange();
            }
        }, 0L);
    }

    @Override
    public void changeUserState(final boolean isLogin) {
        // Login-state change is applied on the main thread, as it may be triggered from token
        // checks running in the background.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.changeUserState(isLogin);
            }
        }, 0L);
    }

    @Override
    public void completeCheckPermission(final boolean canWatch, final int remainTrialCount, final boolean isAlreadyView, @NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SearchedTagActivity myFragment) {
        // Permission result is delivered on the main thread with all seven arguments captured
        // unchanged from the calling thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.completeCheckPermission(canWatch, remainTrialCount, isAlreadyView, videoId, itemList, position, myFragment);
            }
        }, 0L);
    }

    @Override
    public void showLoadingDialog() {
        // Loading dialog is shown from the main thread whatever thread asks for it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchedTagActivity_.super.showLoadingDialog();
            }
        }, 0L);
    }

    @Override
    public void getSearchTagList() {
        // Runs the superclass fetch on BackgroundExecutor, so this call returns at once and the
        // result has to come back through the UI-thread methods above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.getSearchTagList();
                } catch (Throwable e) {
                    // A Throwable from the background work is passed to the default
                    // uncaught-exception handler instead of vanishing inside the executor task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getSearchedVideo(final int pageNum, final int size) {
        // Paged video fetch off the main thread; pageNum and size are passed through to the
        // superclass unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.getSearchedVideo(pageNum, size);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName) {
        // Token check runs in the background; its outcome is expected to surface through the
        // UI-thread wrappers such as changeUserState or showRetryCheckTokenDialog.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.checkTokenWithUserId(userId, loginType, snsNickName);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refreshTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName, @NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SearchedTagActivity myFragment) {
        // Token refresh runs in the background with the video context (id, list, position) carried
        // along unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.refreshTokenWithUserId(userId, loginType, snsNickName, videoId, itemList, position, myFragment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void logUser(@NotNull final String userEmail, @NotNull final String userNickname) {
        // Sends the user details through the superclass method on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.logUser(userEmail, userNickname);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void registUserPushKey() {
        // Push-key registration is also kept off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.registUserPushKey();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkVideoPermission(@NotNull final String videoId, @NotNull final ArrayList<ObjectVideo> itemList, final int position, @NotNull final SearchedTagActivity myFragment) {
        // Permission check runs in the background; completeCheckPermission and
        // retryCheckVideoPermission are the main-thread wrappers that share its argument list.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SearchedTagActivity_.super.checkVideoPermission(videoId, itemList, position, myFragment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder for the Intent that opens this activity; it remembers which kind of Fragment, if
     * any, launched it so that startForResult can route the result back there.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchedTagActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The Fragment's host Activity serves as the Intent's context.
            super(fragment.getActivity(), SearchedTagActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), SearchedTagActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch target priority: support Fragment first, then platform Fragment, then an
            // Activity context. Only when none of these apply does it fall back to a plain start.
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
                        // A non-Activity context cannot receive a result, so requestCode is not
                        // used on this path.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public SearchedTagActivity_.IntentBuilder_ searchTagKeyword(String searchTagKeyword) {
            // Chained setter; for example, intent(ctx).searchTagKeyword("cat") puts "cat" under
            // SEARCH_TAG_KEYWORD_EXTRA, which injectExtras_ later copies into searchTagKeyword.
            return super.extra(SEARCH_TAG_KEYWORD_EXTRA, searchTagKeyword);
        }

    }

}
