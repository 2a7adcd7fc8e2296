/*
 * Sizes a tutorial page's image to the screen. Once the image view has been laid out, its width is
 * compared with the display's pixel width. When they match, its layout params are replaced with
 * wrap-content ones carrying 10dp side margins. afterView runs after the views are bound and fills
 * the context and activity fields that the layout callback and convertDpToPx rely on.
 */
package com.branovio.seodang.Tutorial

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.branovio.seodang.R

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.activity_tutorial_second)
open class TutorialSecondFragment : Fragment() {
    @ViewById(R.id.imageview)
    internal lateinit var imageView: ImageView
    internal lateinit var context : Context
    internal lateinit var activity : Activity
    @AfterViews
    fun afterView(){
        context = getContext()!!
        activity = getActivity()!!

        // If the window manager or display is null, metrics keeps its defaults and width stays 0.
        val windowManager: WindowManager? = activity.windowManager
        val display: Display? = windowManager?.getDefaultDisplay()
        val metrics = DisplayMetrics()
        display?.getMetrics(metrics)
        val width = metrics.widthPixels

        var imageWidth = 0

        // Once laid out, inset the image by 10dp on each side if it spans the full screen width
        imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the check runs once; the new layout params below trigger
                // another layout pass that would otherwise call it again.
                imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                imageWidth = imageView.width
                Log.d("imageWidth", "realwidth : " + width + " imageWidth : " + imageWidth)
                if(width == imageWidth){
                    // The new params hold only this size and these margins, replacing whatever the
                    // layout file set on the view.
                    val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)
                    params.leftMargin = convertDpToPx(context, 10f).toInt()
                    params.rightMargin = convertDpToPx(context, 10f).toInt()
                    imageView.layoutParams = params
                }

            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_tutorial_second, container, false)
    }

    /**
     * Multiplies by the screen density: 10dp at density 2.75 gives 27.5px, which callers truncate
     * to 27.
     */
    open fun convertDpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        val px: Float = dp * r.displayMetrics.density
        return px
    }
}
