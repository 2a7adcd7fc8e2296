/*
 * Finds the activity's toolbar views and wraps them in one object that sets the navigation icon,
 * title text and background. Instances come only from getToolbar(activity), which returns null
 * when the layout has no sd_actionbar, so each returned wrapper holds a non-null toolbar and the
 * !! accesses below rely on that. The background override kept in the companion is shared by every
 * wrapper. It is applied once in init and afterwards blocks setToolbarBackground, so it must be
 * set before the wrapper is created to take effect.
 */
package com.branovio.seodang.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import butterknife.ButterKnife
import com.branovio.seodang.R
import kotlin.jvm.JvmOverloads

class SDToolbar private constructor(activity: Activity) {
    companion object {
        private var NON_RES = -1
        /**
         * Shared by every instance of this class; NON_RES (-1) means no override is set.
         */
        private var overrideBackgroundRes = NON_RES

        fun setOverrideBackgroundRes(resId: Int) {
            overrideBackgroundRes = resId
        }

        fun removeOverrideBackgroundRes() {
            overrideBackgroundRes = NON_RES
        }

        fun isOverrideBackgroundRes(): Boolean {
            return overrideBackgroundRes != NON_RES
        }

        /**
         * Construction runs all of init (view lookup, title clearing, override background) even
         * when null is then returned.
         */
        fun getToolbar(activity: Activity): SDToolbar? {
            val toolbar = SDToolbar(activity)
            return if (!toolbar.isAvailableToolbar) null else toolbar
        }
    }

    private val context: Context
    private var toolbar: Toolbar? = null
    var titleBar: TextView
    private var menuImage: ImageView? = null

    /**
     * Assigned false in init and never changed, so the override checks depend on
     * overrideBackgroundRes alone.
     */
    private val isNonOverridingResource: Boolean

    val toolbarHeight: Int
        get() = toolbar!!.height

    private val isAvailableToolbar: Boolean
        get() = toolbar != null

    val toolBarNoneNavigation: Toolbar
        get() = getToolbar(false)

    val toolbarCloseNavigation: Toolbar
        get() = getToolbarImpl(true, R.drawable.title_icon_back)

    val toolbarNavigation: Toolbar
        get() = getToolbarImpl(true, R.drawable.title_icon_back)

    init {
        isNonOverridingResource = false
        context = activity.applicationContext
        toolbar = activity.findViewById(R.id.sd_actionbar)
        titleBar = activity.findViewById(R.id.sd_actionbar_title)
        menuImage = activity.findViewById(R.id.toolbar_bookmark_icon)

        // Binds the activity's annotated fields against its own view tree, after the direct
        // lookups above.
        ButterKnife.bind(activity, activity)

        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // We will map toolbar title into ActionBar's text view.
                toolbar!!.title = ""
            }

            // Applied only at construction, so changing the override later does not restyle
            // wrappers that already exist.
            if (overrideBackgroundRes != NON_RES && !isNonOverridingResource)
                toolbar!!.setBackgroundResource(overrideBackgroundRes)
        }
    }

    fun getToolbarCustomNavigation(navigationImageResId: Int): Toolbar {
        return getToolbarImpl(true, navigationImageResId)
    }

    fun getToolbarNavigation(toolbarIcon: Drawable): Toolbar {
        return getToolbarImpl(true, toolbarIcon)
    }

    /**
     * Takes a View visibility constant; does nothing if the layout has no toolbar_bookmark_icon.
     */
    fun setToolbarMenuIconVisibility(visible: Int) {
        if (menuImage != null)
            menuImage!!.visibility = visible
    }

    fun setToolbarMenuIconImage(menuIcon: Int) {
        if (menuImage != null) {
            menuImage!!.setImageResource(menuIcon)
        }
    }

    @JvmOverloads
    fun getToolbar(isNavigationEnable: Boolean = true): Toolbar {
        return getToolbarImpl(isNavigationEnable, R.drawable.title_icon_back)
    }

    fun setToolbarTitle(id: Int) {
        titleBar.setText(id)
    }

    fun setToolbarTitle(text: String) {
        titleBar.text = text
    }

    fun setToolbarTitle(text: String, textColor: Int) {
        titleBar.text = text
        titleBar.setTextColor(textColor)
    }

    fun setToolbarTitle(text: CharSequence) {
        titleBar.text = text
    }

    /**
     * TextView.setTextSize(float) reads the value in sp units.
     */
    fun setToolbarTextSize(pixels: Float) {
        titleBar.textSize = pixels
    }

    fun setToolbarBackground(id: Int) {
        // While an override is set, the request is logged and dropped, so the override background
        // stays in place.
        if (overrideBackgroundRes != NON_RES && !isNonOverridingResource) {
            Log.e("SDToolBar", "# Already setting default overriding resource!")
        } else {
            toolbar!!.setBackgroundResource(id)
        }
    }

    private fun getToolbarImpl(isNavigationEnable: Boolean, navigationImageResId: Int): Toolbar {
        // Below Lollipop the icon is left unchanged and the toolbar is returned as is.
        if (isNavigationEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar!!.setNavigationIcon(navigationImageResId)
        }

        return toolbar!!
    }

    private fun getToolbarImpl(isNavigationEnable: Boolean, navigationImageResId: Drawable): Toolbar {
        if (isNavigationEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar!!.setNavigationIcon(navigationImageResId)
        }

        return toolbar!!
    }
}
