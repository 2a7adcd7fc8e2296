package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.branovio.seodang.R;

/**
 * The popup the main screen's logo opens: the app's logo and name; a tap anywhere closes it.
 */
public class BiPopupDialog extends Dialog {

    public BiPopupDialog(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bi_popup);
        setCanceledOnTouchOutside(true);
        // The line above handles touches outside the popup; taps on the popup itself dismiss it
        // here.
        findViewById(R.id.bi_popup_layout).setOnClickListener(view -> dismiss());
    }
}
