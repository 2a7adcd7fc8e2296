/*
 * Shows a prompt text and a star rating bar with one accept button, which stays dimmed and
 * unclickable until the user changes the rating. Callers store the prompt and the accept listener
 * with setRatingDialog before the dialog is first shown, because onCreate reads them once to fill
 * the views. The rating-change callback reads the listener back from sendRating, and getRatingStar
 * returns the chosen whole-star count afterwards.
 */
package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.branovio.seodang.R;

public class RatingDialog extends Dialog {

    private TextView mTitleView;
    private TextView mContentText;
    private Button mLeftButton;
    private RatingBar ratingBar;

    private String mContent;
    private View.OnClickListener mLeftClickListener;
    /**
     * Copy of the accept listener kept so the rating-change callback can reattach it after
     * re-enabling the button.
     */
    private View.OnClickListener sendRating;
    boolean hideFeedbackText;
    Context context;

    public RatingDialog(Context context, int theme) {
        super(context, theme);
    }

    public RatingDialog(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    /**
     * Uses the platform translucent no-title theme instead of the app theme; the flag is only
     * recorded in hideFeedbackText.
     */
    public RatingDialog(Context context, boolean isFeedBackHidden) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        if (isFeedBackHidden){
            hideFeedbackText = true;
        }
    }

    /**
     * Only stores values, since the views do not exist yet; once onCreate has run, calling this
     * again does not change what is shown.
     */
    public void setRatingDialog(Context context, String content,
                                View.OnClickListener leftListener) {
        this.context = context;
        mContent = content;
        mLeftClickListener = leftListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.4f;
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The 0.4 dim applies to whatever is behind the dialog; the wrap-content size set here is
        // overridden below once the content view exists.
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_rating);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Must run before setContent and setClickListener, which dereference the views it looks
        // up.
        setLayout();
        setContent(mContent);
        setCancelable(false);
        setClickListener(mLeftClickListener);
    }

    public int getRatingStar() {
        // The cast truncates, so a rating of 2.5 returns 2.
        return (int) ratingBar.getRating();
    }

    private void setContent(String content) {
        mTitleView.setText(content);
    }

    /**
     * A null listener leaves the button with no listener. setOnClickListener makes a view
     * clickable, so the zero-rating check has to come after it to disable the button again.
     */
    public void setClickListener(View.OnClickListener left) {
        if (left != null) {
            sendRating = left;
            mLeftButton.setOnClickListener(left);
            if (ratingBar.getRating() == 0) {
                mLeftButton.setAlpha((float) 0.5);
                mLeftButton.setClickable(false);
            }
        }
    }

    private void setLayout() {

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        mTitleView = (TextView) findViewById(R.id.wl_rating_dialog_title);
        mContentText = (TextView) findViewById(R.id.rating_content);
        mLeftButton = (Button) findViewById(R.id.rating_accept);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    mLeftButton.setAlpha((float) 1);
                    mLeftButton.setClickable(true);
                    // Any change re-enables the button at full opacity and reattaches the stored
                    // listener.
                    mLeftButton.setOnClickListener(sendRating);

                    // At least one star must stay selected
                    if (rating < 1.0f) {
                        ratingBar.setRating(1.0f);
                    }
                    // Reads the rating back after the clamp above, so the dimming branch sees the
                    // corrected value.
                    int stars = (int) ratingBar.getRating();
                    if (stars == 0) {
                        mLeftButton.setAlpha((float) 0.5);
                        mLeftButton.setClickable(false);
                    }
                }
        });

        setCancelable(false);

        // Applies the disabled look for the rating the layout starts with.
        if (ratingBar.getRating() == 0) {
            mLeftButton.setAlpha((float) 0.5);
            mLeftButton.setClickable(false);
        }
    }
}
