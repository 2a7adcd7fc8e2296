package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.branovio.seodang.R;

/**
 * Tells an unpaid user with no free plays left that the clip needs a subscription. Its callers make
 * it not cancelable and give it one listener, for the button that goes to the purchase; its close
 * image only dismisses it.
 */
public class GoToPaymentDialog extends Dialog {

    private Button mPurchaseButton;
    private ImageView closeButton;

    private View.OnClickListener mPurchaseClickListener;
    Context context;

    public GoToPaymentDialog(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    /**
     * Must be called before show(), because onCreate attaches the listener to the button.
     */
    public void setDialog(Context context, View.OnClickListener purchase) {
        this.context = context;
        mPurchaseClickListener = purchase;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // A fresh LayoutParams replaces the window's attributes, so only the dim flag and amount
        // are set here. 0.4 darkens what lies behind the dialog.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.4f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_go_to_payment);
        // Set after setContentView, so the window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mPurchaseButton = (Button) findViewById(R.id.go_to_payment_button);
        closeButton = (ImageView) findViewById(R.id.go_to_payment_close_button);
        // This is null if setDialog was not called first, and then the button has no action.
        mPurchaseButton.setOnClickListener(mPurchaseClickListener);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
