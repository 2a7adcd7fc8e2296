/*
 * Ties MainContentFragment's lifecycle to its view binding. onCreate registers this fragment with
 * its own notifier, and onCreateView inflates seodang_contents_main unless the superclass returns
 * a view. onViewCreated then fires onViewChanged, which looks up the feed list and the Facebook
 * button and only then calls afterView. onDestroyView clears the content view and both bound views
 * together. The overrides run the superclass inside a task: feed, token, user logging and push-key
 * calls on BackgroundExecutor, and feed, user-state and loading-dialog updates on
 * UiThreadExecutor.
 */
package com.branovio.seodang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

/**
 * Subclass of MainContentFragment that inflates its layout, binds its views, runs afterView and
 * moves the network calls to a background thread and the view updates to the UI thread; build
 * instances through builder() so this wiring is present.
 */
public final class MainContentFragment_ extends MainContentFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners that init_ registers; onViewCreated notifies them once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier slot points at this fragment's notifier only while init_ runs, so
        // the registration attaches here and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The cast to T is not checked here. An id whose view has a different type fails with
     * ClassCastException where the result is assigned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Before onCreateView and after onDestroyView no view is held, so every lookup returns
        // null.
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.seodang_contents_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The bound views are cleared along with the content view, so no field keeps the destroyed
        // hierarchy. They are filled again only by the next onViewChanged.
        feedRecyclerView = null;
        facebookLoginButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainContentFragment_.FragmentBuilder_ builder() {
        return new MainContentFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Either lookup gives null if the layout lacks that id. afterView runs only after both
        // fields are set.
        feedRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.main_content_recyclerview));
        facebookLoginButton = ((LoginButton) hasViews.internalFindViewById(R.id.facebook_login));
        afterView();
    }

    @Override
    public void updateFeed(@NotNull final ArrayList<MainContentFragment.FeedItem> pageItems) {
        // The UI-thread task receives the same list object, so changes made to it after this call
        // are seen when the task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContentFragment_.super.updateFeed(pageItems);
            }
        }
        , 0L);
    }

    @Override
    public void changeUserState(final boolean isLogin) {
        // Lets the Facebook token tracker and the background token check change the signed-in
        // state while the views are touched only on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContentFragment_.super.changeUserState(isLogin);
            }
        }
        , 0L);
    }

    @Override
    public void showLoadingDialog() {
        // MainContentFacebookLoginCallback calls this from its login result. The dialog is always
        // created on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainContentFragment_.super.showLoadingDialog();
            }
        }
        , 0L);
    }

    @Override
    public void getContentFeed(final int page, final int size) {
        // The call returns at once, and the page request runs on BackgroundExecutor's threads with
        // the page and size passed unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainContentFragment_.super.getContentFeed(page, size);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkTokenWithUserId(@NotNull final String userId, @NotNull final String loginType, @NotNull final String snsNickName) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainContentFragment_.super.checkTokenWithUserId(userId, loginType, snsNickName);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void logUser(@NotNull final String userEmail, @NotNull final String userNickname) {
        // Even a cheap call like this one runs on a background thread, and the call returns at
        // once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainContentFragment_.super.logUser(userEmail, userNickname);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The push-key registration is a network call, so it is taken off the thread that asked for
     * it.
     */
    @Override
    public void registUserPushKey() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainContentFragment_.super.registUserPushKey();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MainContentFragment_.FragmentBuilder_, MainContentFragment>
    {


        @Override
        public MainContentFragment build() {
            // build() returns this subclass with the builder's args already set.
            MainContentFragment_ fragment_ = new MainContentFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
