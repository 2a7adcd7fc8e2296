package com.branovio.seodang.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The screens on the way to a paid clip (search, a tag's videos). When the user goes to buy a
 * subscription they are all closed, so the main screen's settings tab shows.
 */
public class PaymentActivityManager {
    private static PaymentActivityManager instance;

    private final ArrayList<Activity> activityList = new ArrayList<>();

    public static synchronized PaymentActivityManager getInstance() {
        if (instance == null) {
            instance = new PaymentActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        // There is no duplicate check, but a twice-added activity is finished once, because
        // isFinishing is true on the second pass.
        activityList.add(activity);
    }

    public void finishAllActivity() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
