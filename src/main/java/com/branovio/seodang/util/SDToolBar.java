package com.branovio.seodang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.branovio.seodang.R;

/**
 * usage :
 * SDToolBar toolbar = SDToolBar.getToolbar(this)
 * setSupportActionBar(toolbar.getToolbar())
 */
public class SDToolBar {

    @BindView(R.id.sd_actionbar)
    Toolbar toolbar;

    @BindView(R.id.sd_actionbar_title)
    TextView titleBar;
    /**
     * -1 is never a valid resource id, so it marks "no override set".
     */
    private static final int NON_RES = -1;
    /**
     * Static, so an override set here applies to every toolbar built afterwards until
     * removeOverrideBackgroundRes is called.
     */
    private static int overrideBackgroundRes = NON_RES;
    /**
     * Never assigned in this class, so it stays false and the override always wins.
     */
    private boolean isNonOverridingResource;

    private Context context;

    /**
     * Binding this object to the activity's views fills toolbar and titleBar from its layout; if
     * the layout lacks them the fields stay null.
     */
    private SDToolBar(Activity activity) {
        context = activity.getApplicationContext();
        ButterKnife.bind(this, activity);
        if(toolbar != null){
            // Empty default title so only the separate title TextView shows text.
            toolbar.setTitle("");

            if (overrideBackgroundRes != NON_RES && !isNonOverridingResource)
                toolbar.setBackgroundResource(overrideBackgroundRes);
        }
    }

    public static void setOverrideBackgroundRes(int overrideBackgroundRes) {
        SDToolBar.overrideBackgroundRes = overrideBackgroundRes;
    }

    public static void removeOverrideBackgroundRes() {
        SDToolBar.overrideBackgroundRes = NON_RES;
    }

    public static boolean isOverrideBackgroundRes() {
        return SDToolBar.overrideBackgroundRes != NON_RES;
    }

    /**
     * 액티비티에서 해당 함수만 써서 initialize 요청
     *
     * @param activity
     * @return toolbar 가 잘 됐으면 초기화된 sdToolbar 를, 안됐으면 null 반환함
     */
    public static SDToolBar getToolbar(Activity activity) {
        // getToolbar returns null when the activity has no sd_actionbar view, so callers must
        // check before use.
        ButterKnife.bind(activity);
        SDToolBar sdToolbar = new SDToolBar(activity);
        return sdToolbar.isAvailableToolbar() ? sdToolbar : null;
    }

    public int getToolbarHeight() {
        // Returns 0 until the toolbar has been laid out.
        return toolbar.getHeight();
    }

    private boolean isAvailableToolbar() {
        return toolbar != null;
    }

    public Toolbar getToolbar() {
        return getToolbar(true);
    }

    public Toolbar getToolBarNoneNavigation() {
        return getToolbar(false);
    }

    /**
     * 지정한 아이콘을 네비게이션 아이콘으로 설정해서 툴바 반환
     *
     * @param iconResId
     */
    public Toolbar getToolbarCustomNavigation(int iconResId) {
        return getToolbarImpl(true, iconResId);
    }

    public Toolbar getToolbarCloseNavigation() {
        return getToolbarImpl(true, R.drawable.title_icon_back);
    }

    public Toolbar getToolbarNavigation() {
        return getToolbarImpl(true, R.drawable.title_icon_back);
    }

    public Toolbar getToolbarNavigation(Drawable navigationIcon) {
        return getToolbarImpl(true, navigationIcon);
    }

    public Toolbar getToolbar(boolean visibleNavigation) {
        return getToolbarImpl(visibleNavigation, R.drawable.title_icon_back);
    }

    public void setToolbarTitle(@StringRes int resId) {
        // Throws if the layout has no sd_actionbar_title view, since titleBar is then null.
        titleBar.setText(resId);
    }

    public void setToolbarTitle(String title) {
        titleBar.setText(title);
    }

    /**
     * @param title
     * @param title_color
     */
    public void setToolbarTitle(String title, int title_color) {
        titleBar.setText(title);
        titleBar.setTextColor(title_color);
    }

    public void setToolbarTitle(CharSequence title) {
        titleBar.setText(title);
    }

    public void setToolbarTextSize(float size){
        titleBar.setTextSize(size);
    }

    /**
     * 기존 resource 와 다른 resource 를 적용할 때 isNonOverridingResource 를 통해
     * 동일한 인스턴스에서 resource 가 같이 사용될 수 있도록 해야 함.
     *
     * @param resId
     */
    public void setToolbarBackground(int resId) {
        // With an override set and isNonOverridingResource false, the call only logs an error and
        // leaves the background unchanged.
        if (overrideBackgroundRes == NON_RES || !!isNonOverridingResource)
            toolbar.setBackgroundResource(resId);
        else
            Log.e("SDToolBar", "# Already setting default overriding resource!");
    }

    private Toolbar getToolbarImpl(boolean visibleNavigation, int navigationIcon) {
        // With visibleNavigation false any existing navigation icon is left as it is, not removed.
        if (visibleNavigation) toolbar.setNavigationIcon(navigationIcon);
        return toolbar;
    }

    private Toolbar getToolbarImpl(boolean visibleNavigation, Drawable navigationIcon) {
        if (visibleNavigation) toolbar.setNavigationIcon(navigationIcon);
        return toolbar;
    }
}
