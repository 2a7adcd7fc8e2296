/*
 * Holds the wiring for a fragment showing user details, two switches and a set of buttons.
 * onCreate registers the fragment with its own OnViewChangedNotifier, and onCreateView keeps the
 * root view. onViewCreated then fires the notifier, whose callback looks up seven views and
 * attaches four click handlers before calling afterView. Overrides for the login display and the
 * loading dialog wrap the superclass call in a task for the UI thread. Overrides for the token
 * check, user logging and push-key registration wrap it in a background task. onDestroyView clears
 * the root and all seven bound views.
 */
package com.branovio.seodang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of MainSetupFragment that binds its views and click handlers from main_setup_fragment,
 * runs afterView once they are bound, and moves the UI updates onto the UI thread and the network
 * calls onto a background thread; build instances through builder() so this wiring is present.
 */
public final class MainSetupFragment_ extends MainSetupFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * This fragment's listener registration; onCreate makes it current while init_ runs, and
     * onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view kept from onCreateView; it is null before that and after onDestroyView, and
     * internalFindViewById answers null during those times.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this one is
        // swapped in first. The previous one is put back after super.onCreate, leaving any outer
        // registration untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        // Searches only inside the root view. The cast is unchecked, so a wrong target type fails
        // where the caller assigns the result.
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout from the superclass wins, and main_setup_fragment is inflated only when it
        // returns null. The view is not attached to container here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.main_setup_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and every bound view lets the old hierarchy be released while the
        // fragment instance lives on. The views are bound again on the next onViewCreated.
        contentView_ = null;
        nicknameTextView = null;
        expireTextView = null;
        loginButton = null;
        itemPayTextView = null;
        reverseFeedSwitch = null;
        romanizationSwitch = null;
        facebookLoginButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, so views are bound and afterView runs only after
        // the superclass has finished its own onViewCreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is null if the layout lacks the id, and a cast fails if a view of another
        // type carries it.
        nicknameTextView = ((TextView) hasViews.internalFindViewById(R.id.setup_nickname_text));
        expireTextView = ((TextView) hasViews.internalFindViewById(R.id.setup_expire_text));
        loginButton = ((Button) hasViews.internalFindViewById(R.id.setup_login_button));
        itemPayTextView = ((TextView) hasViews.internalFindViewById(R.id.setup_item_pay_text));
        reverseFeedSwitch = ((Switch) hasViews.internalFindViewById(R.id.setup_reverse_feed_switch));
        romanizationSwitch = ((Switch) hasViews.internalFindViewById(R.id.setup_romanization_switch));
        facebookLoginButton = ((LoginButton) hasViews.internalFindViewById(R.id.facebook_login));
        View view_setup_purchase_button = hasViews.internalFindViewById(R.id.setup_purchase_button);
        // Click handlers are attached only to views that exist, so a missing button is skipped
        // without error.
        if (view_setup_purchase_button!= null) {
            view_setup_purchase_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainSetupFragment_.this.clickPurchaseButton();
                }

            });
        }
        // setup_login_button is looked up a second time: besides being bound to loginButton, it
        // routes clicks to clickLoginButton.
        View view_setup_login_button = hasViews.internalFindViewById(R.id.setup_login_button);
        if (view_setup_login_button!= null) {
            view_setup_login_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainSetupFragment_.this.clickLoginButton();
                }

            });
        }
        View view_setup_delete_cache_button = hasViews.internalFindViewById(R.id.setup_delete_cache_button);
        if (view_setup_delete_cache_button!= null) {
            view_setup_delete_cache_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainSetupFragment_.this.clickDeleteCacheButton();
                }

            });
        }
        View view_setup_tutorial_button = hasViews.internalFindViewById(R.id.setup_tutorial_button);
        if (view_setup_tutorial_button!= null) {
            view_setup_tutorial_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MainSetupFragment_.this.clickTutorialButton();
                }

            });
        }
        // Runs last, once every field above is set and every listener is attached.
        afterView();
    }

    @Override
    public void changeUserState(final boolean isLogin) {
        // The superclass method is handed to UiThreadExecutor with zero delay so it touches the
        // views on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainSetupFragment_.super.changeUserState(isLogin);
            }
        }
        , 0);
    }

    @Override
    public void showLoadingDialog() {
        // Same UI-thread hand-off as changeUserState.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainSetupFragment_.super.showLoadingDialog();
            }
        }
        , 0);
    }

    @Override
    public void dismissLoadingDialog() {
        // Same UI-thread hand-off as changeUserState.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainSetupFragment_.super.dismissLoadingDialog();
            }
        }
        , 0);
    }

    @Override
    public void checkTokenWithUserId(final String userId, final String loginType, final String snsNickName) {
        // The superclass call runs on a BackgroundExecutor thread with no delay. Any Throwable
        // from it goes to the default uncaught-exception handler for that worker thread, so the
        // executor does not absorb it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainSetupFragment_.super.checkTokenWithUserId(userId, loginType, snsNickName);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void logUser(final String userEmail, final String userNickname) {
        // Same background hand-off and error routing as checkTokenWithUserId.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainSetupFragment_.super.logUser(userEmail, userNickname);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void registUserPushKey() {
        // Same background hand-off and error routing as checkTokenWithUserId.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MainSetupFragment_.super.registUserPushKey();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Obtained through builder(); args holds whatever arguments were set on the builder.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MainSetupFragment>
    {


        @Override
        public MainSetupFragment build() {
            // Instantiates the subclass rather than MainSetupFragment, so the returned fragment
            // carries the view binding and thread routing above.
            MainSetupFragment_ fragment_ = new MainSetupFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
