/*
 * Final tutorial page: it applies the same full-width image inset as the other pages and closes
 * the tutorial when the start control is clicked. afterView caches context and activity, reads the
 * screen width and registers a one-shot layout listener on the image view. When the injected view
 * is not in a layout pass, it first re-fetches that view from this fragment's own view. startKorn
 * stores false under tutorialFlag and, unless the host TutorialActivity reports viaSetup, starts
 * KornMain_ before finishing the activity.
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

import com.branovio.seodang.KornMain_
import com.branovio.seodang.R

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.activity_tutorial_sixth)
open class TutorialSixthFragment: Fragment() {
    @ViewById(R.id.imageview)
    internal lateinit var imageView: ImageView
    /**
     * Assigned in afterView; startKorn reads activity, so it depends on afterView having run
     * first.
     */
    internal lateinit var context : Context
    internal lateinit var activity : Activity
    @AfterViews
    fun afterView(){
        context = getContext()!!
        activity = getActivity()!!

        val windowManager: WindowManager? = activity.windowManager
        val display: Display? = windowManager?.getDefaultDisplay()
        val metrics = DisplayMetrics()
        display?.getMetrics(metrics)
        val width = metrics.widthPixels

        var imageWidth = 0

        // isInLayout is true only while a layout pass is running on the view; otherwise the else
        // branch is taken.
        if (imageView != null && imageView.isInLayout()) {
            imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Self-removal keeps this to a single run, since assigning layoutParams below
                    // requests another layout.
                    imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    imageWidth = imageView.width
                    Log.d("imageWidth", "notnull realwidth : " + width + " imageWidth : " + imageWidth)

                    // Equal only when the image fills the display width exactly, e.g. 1080 and
                    // 1080; any other width leaves the view untouched.
                    if(width == imageWidth){
                        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)
                        params.leftMargin = convertDpToPx(context, 10f).toInt()
                        params.rightMargin = convertDpToPx(context, 10f).toInt()
                        imageView.layoutParams = params
                    }
                }
            })
        }else{
            // Look the image view up in this page's own view: the activity holds the other
            // tutorial pages' image views under the same id
            imageView = view!!.findViewById(R.id.imageview)

            imageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    imageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    imageWidth = imageView.width
                    Log.d("imageWidth", "realwidth : " + width + " imageWidth : " + imageWidth)
                    if(width == imageWidth){
                        val params =
                            RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)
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
        return inflater.inflate(R.layout.activity_tutorial_sixth, container, false)
    }

    /**
     * Pixel value is dp times density, so 10dp on a density 3.0 screen is 30px.
     */
    open fun convertDpToPx(context: Context, dp: Float): Float {
        val r = context.resources
        val px: Float = dp * r.displayMetrics.density
        return px
    }

    @Click(R.id.start)
    fun startKorn(){
        val tutorialFlag = activity.getSharedPreferences("tutorialFlag", Context.MODE_PRIVATE)
        val edit = tutorialFlag.edit()
        edit.putBoolean("tutorialFlag",false)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        edit.apply()

        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // TutorialActivity.
        if(!(activity as TutorialActivity).viaSetup){
            KornMain_.intent(this).start()
        }
        // Runs in both cases, so the tutorial activity closes whether or not KornMain_ was
        // started.
        activity.finish()

    }
}
