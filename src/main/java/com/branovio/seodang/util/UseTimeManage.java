package com.branovio.seodang.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

/**
 * Times how long the app is used: the main screen's current tab (its state) and each lesson step
 * of a clip. The totals are kept per state ("state0".."state3") and per step and clip
 * ("Step1/12").
 */
public class UseTimeManage {
    private static UseTimeManage instance;

    private int state;
    /**
     * A value of 0 means no state timing is running. elapsedRealtime keeps wall-clock changes out
     * of the totals.
     */
    private long stateStartMilli;
    private boolean isReturn;
    private boolean next;
    private final HashMap<String, Long> stepStartMilli = new HashMap<>();
    private final HashMap<String, Long> usedMilli = new HashMap<>();

    public static synchronized UseTimeManage getInstance() {
        if (instance == null) {
            instance = new UseTimeManage();
        }
        return instance;
    }

    public void setState(int state) {
        // Changes the state without timing it, so time already running is later booked to the new
        // state.
        this.state = state;
    }

    /**
     * Ends the time of the current state and starts the time of the new one.
     */
    public void stateChange(int state) {
        checkStateEnd();
        this.state = state;
        checkStateStart();
    }

    public void checkStateStart() {
        // Calling this again before checkStateEnd restarts the interval and drops the time so far.
        stateStartMilli = SystemClock.elapsedRealtime();
    }

    /**
     * Adds the time since checkStateStart to the current state; without a start it does nothing.
     */
    public void checkStateEnd() {
        if (stateStartMilli != 0) {
            addUsedMilli("state" + state, SystemClock.elapsedRealtime() - stateStartMilli);
            stateStartMilli = 0;
        }
    }

    public void setStartMilli(String step) {
        stepStartMilli.put(step, SystemClock.elapsedRealtime());
    }

    public void setEndMilli(String step, int videoId) {
        // Removing the start means a second end for the same step adds nothing.
        Long start = stepStartMilli.remove(step);
        if (start != null) {
            addUsedMilli(step + "/" + videoId, SystemClock.elapsedRealtime() - start);
        }
    }

    private void addUsedMilli(String key, long milli) {
        Long used = usedMilli.get(key);
        // Totals are kept only in memory and logged. For example, Step1/12 ended after 3000 ms and
        // then after 2000 ms logs 5000ms.
        usedMilli.put(key, (used == null ? 0 : used) + milli);
        Log.d("useTime", key + " " + usedMilli.get(key) + "ms");
    }

    public boolean getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(boolean isReturn) {
        this.isReturn = isReturn;
    }

    public boolean getNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }
}
