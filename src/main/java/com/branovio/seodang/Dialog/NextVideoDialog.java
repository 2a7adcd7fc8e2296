/*
 * Shows a full-screen dialog with a clip's thumbnail, a sentence and two buttons.
 * setNextVideoDialog stores the context, both listeners, the thumbnail URL and the sentence, and
 * it has to run between the constructor and show(). onCreate reads those values once, loads the
 * image through Glide and wires each button so that it closes the dialog before the caller's
 * listener runs.
 */
package com.branovio.seodang.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovio.seodang.R;
import com.bumptech.glide.Glide;

/**
 * Offers the next clip after a solved practice: its thumbnail and focus sentence, a button that
 * opens it and one that closes the lesson.
 */
public class NextVideoDialog extends Dialog {
    private View.OnClickListener nextListener;
    private View.OnClickListener closeListener;
    private String videoThumbUrl = "";
    private String koreanSentence = "";
    /**
     * Holds the context given to setNextVideoDialog, which Glide uses in onCreate; it stays null
     * until that call.
     */
    Context context;

    public NextVideoDialog(Context context) {
        super(context, R.style.Theme_myTranslucent);
    }

    /**
     * Must be called before show(), because onCreate reads these values.
     */
    public void setNextVideoDialog(Context context, View.OnClickListener nextListener,
                                   View.OnClickListener closeListener, String videoThumbUrl, String koreanSentence) {
        this.context = context;
        this.nextListener = nextListener;
        this.closeListener = closeListener;
        this.videoThumbUrl = videoThumbUrl;
        this.koreanSentence = koreanSentence;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_next_video);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Glide is given the stored context, not the dialog's own, so setNextVideoDialog must
        // already have run. The placeholder drawable stays until the image loads.
        Glide.with(context).load(videoThumbUrl).placeholder(R.drawable.video_thumbnail)
                .into((ImageView) findViewById(R.id.next_video_thumbnail));
        ((TextView) findViewById(R.id.next_video_sentence)).setText(koreanSentence);
        Button nextButton = findViewById(R.id.next_video_button);
        Button closeButton = findViewById(R.id.next_video_close);
        // Each button closes the dialog first and then calls the caller's listener, so the caller
        // can open the next clip or close the lesson with this dialog already gone. Neither
        // listener is checked for null.
        nextButton.setOnClickListener(view -> {
            dismiss();
            nextListener.onClick(view);
        });
        closeButton.setOnClickListener(view -> {
            dismiss();
            closeListener.onClick(view);
        });
    }
}
