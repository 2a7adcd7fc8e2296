/*
 * Wraps MainTagFragment so that its show-all-tags button calls clickAllTagsButton, its two tag
 * loaders run on a background thread, and its dialog and view refreshes run on the UI thread.
 * onCreate registers this fragment with its own view-change notifier. onViewCreated fires that
 * notifier, and onViewChanged then finds the button through internalFindViewById in the view kept
 * by onCreateView. That view reference exists only from onCreateView until onDestroyView.
 * Instances come from builder(), whose build() attaches the collected arguments.
 */
package com.branovio.seodang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainTagFragment_ extends MainTagFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and the superclass onCreate, so the
        // registration in init_ lands on this fragment's notifier; the previous notifier is then
        // restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null outside the window from onCreateView to onDestroyView; onViewChanged checks for
        // null, so in that case the button simply gets no listener.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the superclass supplies no view; attachToRoot is false because
            // the fragment system adds the returned view to the container itself.
            contentView_ = inflater.inflate(R.layout.main_tag_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later lookups then return null instead of reaching into the destroyed view hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_show_all_tags_button = hasViews.internalFindViewById(R.id.show_all_tags_button);
        if (view_show_all_tags_button!= null) {
            view_show_all_tags_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainTagFragment_.this.clickAllTagsButton();
                }

            }); 
        }
    }

    @Override
    public void showRetryDialog(final int phase) {
        // Queued to the UI thread with no delay, so a caller on a background thread returns at
        // once and the superclass touches views only on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainTagFragment_.super.showRetryDialog(phase);
            }
        }
        , 0);
    }

    @Override
    public void updateView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainTagFragment_.super.updateView();
            }
        }
        , 0);
    }

    @Override
    public void getAllTags() {
        // Returns at once while the superclass method runs on a background thread; any Throwable
        // goes to the default uncaught exception handler instead of being lost inside the
        // executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainTagFragment_.super.getAllTags();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getContentTags() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainTagFragment_.super.getContentTags();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainTagFragment>
    {


        @Override
        public MainTagFragment build() {
            // Building this subclass rather than the base class keeps the view binding and thread
            // hand-offs above in effect.
            MainTagFragment_ fragment_ = new MainTagFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
