/*
 * Shows a full-screen dialog over a dimmed background with a watch button and a later button.
 * setDialog stores the two listeners before show(), and onCreate attaches them. The dialog gives
 * neither button a dismiss of its own, so each listener decides whether the dialog closes.
 */
package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.branovio.seodang.R;

/**
 * Offers an unpaid user one of the free plays: watch now, or not now.
 */
public class OnceVideoDialog extends Dialog {

    private Button mWatchButton;
    private Button mLaterButton;

    private View.OnClickListener mWatchClickListener;
    private View.OnClickListener mLaterClickListener;
    Context context;

    public OnceVideoDialog(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    /**
     * Must be called before show(), because onCreate attaches these listeners to the buttons.
     */
    public void setDialog(Context context, View.OnClickListener watch, View.OnClickListener later) {
        this.context = context;
        mWatchClickListener = watch;
        mLaterClickListener = later;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new LayoutParams replaces the window's attributes and keeps only the dim flag with a
        // 0.4 dim. The setLayout call after setContentView then stretches the window to fill the
        // screen.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.4f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_once_video);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mWatchButton = (Button) findViewById(R.id.once_video_watch_button);
        mLaterButton = (Button) findViewById(R.id.once_video_later_button);
        // A listener that was never set attaches null, which leaves that button with no action.
        // The dialog itself never closes on either button.
        mWatchButton.setOnClickListener(mWatchClickListener);
        mLaterButton.setOnClickListener(mLaterClickListener);
    }
}
