/*
 * Another tutorial page with the same image fitting. After the views are bound, it caches context
 * and activity and reads the display width. Only while the activity is not finishing, it waits for
 * the image view's first layout and shrinks a full-width image to wrap-content with 10dp margins
 * on each side.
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

@EFragment(R.layout.activity_tutorial_third)
open class TutorialThirdFragment : Fragment() {
    @ViewById(R.id.imageview)
    internal lateinit var imageView: ImageView
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    @AfterViews
    fun afterView() {
        context = getContext()!!
        activity = getActivity()!!

        val windowManager: WindowManager? = activity.windowManager
        val display: Display? = windowManager?.getDefaultDisplay()
        val metrics = DisplayMetrics()
        display?.getMetrics(metrics)
        // Stays 0 when no display is available, since DisplayMetrics starts zeroed.
        val width = metrics.widthPixels

        var imageWidth = 0

        if (!activity.isFinishing()) {
            imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Unregistering before changing layoutParams keeps the relayout that follows
                    // from running this check again.
                    imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    imageWidth = imageView.width
                    Log.d("imageWidth", "realwidth : " + width + " imageWidth : " + imageWidth)
                    // The inset is applied only on an exact pixel match with the screen width.
                    if (width == imageWidth) {
                        val params =
                            RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                        params.leftMargin = convertDpToPx(context, 10f).toInt()
                        params.rightMargin = convertDpToPx(context, 10f).toInt()
                        imageView.layoutParams = params
                    }
                }
            })
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_tutorial_third, container, false)
    }

    /**
     * Float result, e.g. 10dp at density 2.0 returns 20.0; callers convert it with toInt.
     */
    open fun convertDpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        val px: Float = dp * r.displayMetrics.density
        return px
    }

}
