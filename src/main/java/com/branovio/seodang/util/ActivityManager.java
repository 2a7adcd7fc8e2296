/*
 * A process-wide registry of screens. getInstance lazily creates one shared instance. addActivity
 * records each activity once, and finishAllActivity finishes every listed activity that is not
 * already finishing, then empties the list.
 */
package com.branovio.seodang.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The open lesson screens of one clip (steps 1 to 3), so that leaving the lesson closes them
 * together.
 */
public class ActivityManager {
    private static ActivityManager instance;
    private final ArrayList<Activity> activityList = new ArrayList<>();

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public void finishAllActivity() {
        // The loop walks a copy, so a removeActivity call made while activities finish cannot
        // change the list being iterated.
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }
}
