package com.branovio.seodang.util

import android.app.Activity
import android.widget.ImageView
import com.branovio.seodang.Dialog.LoadingActivity
import com.branovio.seodang.R
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

/**
 * The loading spinner as a screen of its own (LoadingImageActivity_), on the layout that the
 * LoadingActivity dialog shows.
 */
@EActivity(R.layout.dialog_loading_bar)
class LoadingImageActivity : Activity() {

    @ViewById(R.id.image_white)
    internal lateinit var loadingWhiteImage: ImageView

    @ViewById(R.id.image_blue)
    internal lateinit var loadingBlueImage: ImageView

    /**
     * Runs once the views are bound; before that, reading the lateinit fields throws.
     */
    @AfterViews
    fun afterView() {
        // Only the blue image spins, and the white one stays still.
        loadingBlueImage.startAnimation(LoadingActivity.spin())
    }
}
