/*
 * Wraps the same toolbar views as SDToolbar, but works on the platform android.widget.Toolbar
 * rather than the AppCompat class. It looks up the toolbar, the title text view and the menu icon
 * by id, then sets navigation icons, title and background on them. getToolbar(activity) builds an
 * instance and returns null when sd_actionbar is missing; the later toolbar!! accesses depend on
 * that check. The override background in the companion is shared by all instances and applied only
 * in init. While it is set, setToolbarBackground refuses changes.
 */
package com.branovio.seodang.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toolbar
import butterknife.ButterKnife
import com.branovio.seodang.R
import kotlin.jvm.JvmOverloads

class SDToolbarActivity private constructor(activity: Activity) {
    companion object {
        private var NON_RES = -1
        /**
         * NON_RES (-1) marks no override; this state is separate from SDToolbar's own companion.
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
         * Returns null rather than throwing, so callers can test for a layout without
         * sd_actionbar.
         */
        fun getToolbar(activity: Activity): SDToolbarActivity? {
            val toolbar = SDToolbarActivity(activity)
            return if (!toolbar.isAvailableToolbar) null else toolbar
        }
    }

    private val context: Context

    private var toolbar: Toolbar? = null
    var titleBar: TextView
    private var menuImage: ImageView? = null

    /**
     * Always false here, so only overrideBackgroundRes decides whether the override applies.
     */
    private val isNonOverridingResource: Boolean

    /**
     * Is 0 before the first layout pass.
     */
    val toolbarHeight: Int
        get() = toolbar!!.height

    private val isAvailableToolbar: Boolean
        get() = toolbar != null

    val toolBarNoneNavigation: Toolbar
        get() = getToolbar(false)

    /**
     * Uses the same back drawable as toolbarNavigation and getToolbar().
     */
    val toolbarCloseNavigation: Toolbar
        get() = getToolbarImpl(true, R.drawable.title_icon_back)

    val toolbarNavigation: Toolbar
        get() = getToolbarImpl(true, R.drawable.title_icon_back)

    init {
        isNonOverridingResource = false
        context = activity.applicationContext
        toolbar = activity.findViewById(R.id.sd_actionbar)
        // The cast to TextView needs the title view to exist; the nullable cast below lets
        // menuImage stay null when the layout lacks the icon.
        titleBar = activity.findViewById(R.id.sd_actionbar_title) as TextView
        menuImage = activity.findViewById(R.id.toolbar_bookmark_icon) as ImageView?

        ButterKnife.bind(activity, activity)

        if (toolbar != null) {
            // The title is blanked so only sd_actionbar_title shows text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // We will map toolbar title into ActionBar's text view.
                toolbar?.title = ""
            }

            // Only at construction; later calls to setOverrideBackgroundRes leave existing
            // instances as they are.
            if (overrideBackgroundRes != NON_RES && !isNonOverridingResource)
                toolbar?.setBackgroundResource(overrideBackgroundRes)
        }
    }

    fun getToolbarCustomNavigation(navigationImageResId: Int): Toolbar {
        return getToolbarImpl(true, navigationImageResId)
    }

    fun getToolbarNavigation(toolbarIcon: Drawable): Toolbar {
        return getToolbarImpl(true, toolbarIcon)
    }

    /**
     * visible takes View.VISIBLE, INVISIBLE or GONE; the call is ignored when menuImage is null.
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
        // Passing false leaves the current navigation icon in place.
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
     * TextView interprets this float in sp, not raw pixels.
     */
    fun setToolbarTextSize(pixels: Float) {
        titleBar.textSize = pixels
    }

    fun setToolbarBackground(id: Int) {
        // Logs and skips the change while an override is set, keeping the override background.
        if (overrideBackgroundRes != NON_RES && !isNonOverridingResource) {
            Log.e("SDToolBar", "# Already setting default overriding resource!")
        } else {
            toolbar!!.setBackgroundResource(id)
        }
    }

    private fun getToolbarImpl(isNavigationEnable: Boolean, navigationImageResId: Int): Toolbar {
        // On API levels below Lollipop no icon is set and the toolbar is returned unchanged.
        if (isNavigationEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar!!.setNavigationIcon(navigationImageResId)
        }

        return toolbar!!
    }

    /**
     * Drawable variant, used by getToolbarNavigation for icons that are not resource ids.
     */
    private fun getToolbarImpl(isNavigationEnable: Boolean, navigationImageResId: Drawable): Toolbar {
        if (isNavigationEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar!!.setNavigationIcon(navigationImageResId)
        }

        return toolbar!!
    }
}
