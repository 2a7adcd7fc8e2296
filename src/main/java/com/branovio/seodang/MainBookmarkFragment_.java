/*
 * Wraps MainBookmarkFragment so that some of its methods run on the UI thread and others on a
 * background thread. Each override calls the superclass method inside a task: view changes such as
 * changeView, showRetryDialog, notifyChange and the permission results go through
 * UiThreadExecutor, while data loading, the permission check and the token refresh go through
 * BackgroundExecutor. It also keeps the content view that internalFindViewById searches. It
 * registers with its own OnViewChangedNotifier in onCreate and fires that notifier from
 * onViewCreated. The scroll listeners call getBookmarkData and getHistoryData from a main-thread
 * Handler, and the overrides here move that work off the main thread.
 */
package com.branovio.seodang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branovio.seodang.ObjectModel.ObjectVideo;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of MainBookmarkFragment that moves selected calls onto the UI thread or a background
 * thread; build instances through builder() so this wiring is present.
 */
public final class MainBookmarkFragment_ extends MainBookmarkFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the view-changed listeners registered for this fragment. It sits in the static
     * notifier slot only while onCreate runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this fragment's own while init_ registers, then put
        // back. This way the registration lands on onViewChangedNotifier_ and not on another
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView no view exists, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; the seodang_bookmark layout is inflated only
        // when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.seodang_bookmark, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference releases the old view hierarchy and makes later lookups return
        // null until the next onCreateView.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewChanged runs only after the view exists, since it would look views up through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The builder's build() creates this subclass, so the thread wiring below is present. A
     * MainBookmarkFragment created directly would run every call on the caller's thread.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Nothing is bound here, so the notification from onViewCreated has no work to do for this
     * fragment.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
    }

    @Override
    public void changeView(final int currentPage) {
        // Hands the superclass call to UiThreadExecutor with no delay, so a background caller can
        // switch pages on the views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainBookmarkFragment_.super.changeView(currentPage);
            }
        }
        , 0);
    }

    @Override
    public void showRetryDialog(final int phase) {
        // A background request can ask for the retry dialog through this method. The phase value
        // is passed on unchanged.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainBookmarkFragment_.super.showRetryDialog(phase);
            }
        }
        , 0);
    }

    @Override
    public void completeCheckPermission(final boolean viewPermission, final int permissionCount, final boolean alreadyViewed, final String videoId, final ArrayList<ObjectVideo> inputVideoList, final int indentPosition, final MainBookmarkFragment myFragment) {
        // All seven arguments are captured as finals and passed on. The list is the same object,
        // not a copy, so changes made to it before the task runs are seen by the superclass call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainBookmarkFragment_.super.completeCheckPermission(viewPermission, permissionCount, alreadyViewed, videoId, inputVideoList, indentPosition, myFragment);
            }
        }
        , 0);
    }

    @Override
    public void retryCheckVideoPermission(final String videoId, final ArrayList<ObjectVideo> inputVideoList, final int indentPosition, final MainBookmarkFragment myFragment) {
        // Uses the same videoId, list, position and fragment as checkVideoPermission, but runs on
        // the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainBookmarkFragment_.super.retryCheckVideoPermission(videoId, inputVideoList, indentPosition, myFragment);
            }
        }
        , 0);
    }

    @Override
    public void notifyChange(final SuperRecyclerView recyclerView) {
        // The superclass removes the scroll listeners' loading row here. Routing the call through
        // the UI thread keeps adapter changes there even when a page arrives on a background
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainBookmarkFragment_.super.notifyChange(recyclerView);
            }
        }
        , 0);
    }

    @Override
    public void getHistoryData(final int page, final int size) {
        // The task has no delay and no serial key. The call returns at once and the superclass
        // request runs on BackgroundExecutor's threads.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainBookmarkFragment_.super.getHistoryData(page, size);
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught-exception handler together with
                    // the worker thread. A failing request is therefore reported like any uncaught
                    // exception instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getBookmarkData(final int pageNum, final int size) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // pageNum is the value the scroll listener has already increased. For example,
                    // a fragment at page 2 asks here for page 3 with onePageItemCount rows.
                    MainBookmarkFragment_.super.getBookmarkData(pageNum, size);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkVideoPermission(final String videoId, final ArrayList<ObjectVideo> inputVideoList, final int indentPosition, final MainBookmarkFragment myFragment) {
        // The permission check runs off the UI thread. The two methods that take the same
        // arguments, completeCheckPermission and retryCheckVideoPermission, run on it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainBookmarkFragment_.super.checkVideoPermission(videoId, inputVideoList, indentPosition, myFragment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void refreshTokenWithUserId(final String userId, final String loginType, final String snsNickName, final String videoId, final ArrayList<ObjectVideo> input, final int position, final MainBookmarkFragment myFragment) {
        // Refreshing the token needs a network call, so it runs here on a background thread. The
        // video, list, position and fragment are carried along with the account fields.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainBookmarkFragment_.super.refreshTokenWithUserId(userId, loginType, snsNickName, videoId, input, position, myFragment);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Collects arguments in the inherited args bundle. build() sets that bundle on a new
     * MainBookmarkFragment_ and returns it under the superclass type.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainBookmarkFragment>
    {


        @Override
        public MainBookmarkFragment build() {
            MainBookmarkFragment_ fragment_ = new MainBookmarkFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
