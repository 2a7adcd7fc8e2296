package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.branovio.seodang.R;

/**
 * Despite its name, a dialog: the spinner shown while a screen waits for the server.
 */
public class LoadingActivity extends Dialog {

    public LoadingActivity(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading_bar);
        // Each call to spin() returns a new animation, so no two views share one running instance.
        findViewById(R.id.image_blue).startAnimation(spin());
    }

    /**
     * One turn a second around the view's centre, repeated until the view goes.
     */
    public static Animation spin() {
        // Pivots are fractions of the view's own size, so 0.5, 0.5 is its centre whatever its
        // dimensions.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        return rotate;
    }
}
