/*
 * Shows a sign-in dialog with two provider sign-in layouts, a logout button, a close icon and an
 * agreement text with two inline links. Callers store the three click listeners with
 * setSigninDialog before the dialog is first shown. onCreate finds the views, builds the agreement
 * text and then attaches the stored listeners. The agreement text joins two string resources with
 * two clickable spans, and each span opens a web page through an ACTION_VIEW intent. A link
 * movement method is installed on the text so taps reach the spans.
 */
package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branovio.seodang.R;

public class SignInDialog extends Dialog {

    private LinearLayout mGoogleSignInButton;
    private LinearLayout mFacebookSigninButton;

    private TextView agreementText;

    private Button mLogoutButton;
    private ImageView closeButton;


    private View.OnClickListener mGoogleClickListener;
    private View.OnClickListener mFacebookClickListener;
    private View.OnClickListener mLogoutClickListener;

    /**
     * Field initializers run after the Dialog constructor has stored the context, so getContext
     * already works here; the strings are resolved once per instance.
     */
    String CERTIFY_CONTENT1 = getContext().getString(R.string.sd_agreement_text1);
    String CERTIFY_CONTENT2 = getContext().getString(R.string.sd_agreement_text2);

    Context context;


    public SignInDialog(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    public SignInDialog(Context context, int theme) {
        super(context, theme);

    }


    /**
     * Only stores the listeners; the views are wired in onCreate through setClickListener.
     */
    public void setSigninDialog(Context context,
                                View.OnClickListener google, View.OnClickListener facebook, View.OnClickListener logout) {

        this.context = context;
        mGoogleClickListener = google;
        mFacebookClickListener = facebook;
        mLogoutClickListener = logout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.4f;
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_sns_login);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setLayout must run first so the buttons exist when the listeners are attached.
        setLayout();
        setCancelable(false);
        setClickListener(mGoogleClickListener, mFacebookClickListener, mLogoutClickListener);
    }

    /**
     * When google is null nothing is wired, even if the others are not null. Otherwise the
     * facebook and logout listeners are set exactly as given, null included.
     */
    public void setClickListener(View.OnClickListener google, View.OnClickListener facebook, View.OnClickListener logout) {
        if (google != null) {
            mGoogleClickListener = google;
            mFacebookClickListener = facebook;
            mGoogleSignInButton.setOnClickListener(google);
            mFacebookSigninButton.setOnClickListener(facebook);
            mLogoutButton.setOnClickListener(logout);
        }
    }

    /**
     * Relies on setContentView having inflated the sign-in layout; each lookup is cast to the view
     * type that layout is expected to hold.
     */
    private void setLayout() {

        mGoogleSignInButton = (LinearLayout) findViewById(R.id.sns_login_google_layout);
        mFacebookSigninButton = (LinearLayout) findViewById(R.id.sns_login_facebook_layout);

        mLogoutButton = (Button) findViewById(R.id.sns_logout_button);

        closeButton = (ImageView) findViewById(R.id.sign_in_login_close_button);

        agreementText = (TextView) findViewById(R.id.sign_in_agreement_text);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon is the only way out, because the dialog is made non-cancelable.
                dismiss();
            }
        });

        updateAgreementText();

        setCancelable(false);
    }



    /**
     * Both spans cover the whole text, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * appended next to the link from inheriting the click or the color.
     */
    private SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener) {
        SpannableString link = new SpannableString(text);
        link.setSpan(new ClickableString(listener), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.button_default_color)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return link;
    }

    private void makeLinksFocusable(TextView tv) {
        MovementMethod m = tv.getMovementMethod();
        // ClickableSpan taps are delivered only through LinkMovementMethod. It is installed only
        // when missing and when the view's linksClickable flag is on, which is the TextView
        // default.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (tv.getLinksClickable()) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Sends span taps to the given listener. updateDrawState skips the base call, so the default
     * link color and underline are not applied, and the ForegroundColorSpan color shows instead.
     */
    private static class ClickableString extends ClickableSpan {
        private View.OnClickListener mListener;

        private ClickableString(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Builds the text as CERTIFY_CONTENT1, the agreement link, CERTIFY_CONTENT2 padded with
     * spaces, then the policy link. The order of the appends fixes where each link appears.
     */
    private  void updateAgreementText (){
        SpannableString agreementLink = makeLinkSpan("User Agreement", view -> {
            Uri webpage = Uri.parse("https://www.vendor.example/agreement");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            // If no installed app can handle the view intent, startActivity throws
            // ActivityNotFoundException.
            getContext().startActivity(webIntent);
            Log.i("이용약관", "클릭 이용약관");
        });

        SpannableString policyLink = makeLinkSpan("Privacy Policy.", view -> {
            Uri webpage = Uri.parse("https://www.vendor.example/privacy");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            getContext().startActivity(webIntent);

            Log.i("이용약관", "개인정보 수집 및 이용");

        });
        // setText replaces any earlier content, so calling this again rebuilds the text instead of
        // duplicating it.
        agreementText.setText(CERTIFY_CONTENT1);
        agreementText.append(agreementLink);
        agreementText.append(" " + CERTIFY_CONTENT2 + " ");
        agreementText.append(policyLink);
        // Must run after the spans are appended so the link movement method applies to the
        // finished text.
        makeLinksFocusable(agreementText);
    }

}
