/*
 * Stand-in for Crashlytics (Fabric's com.crashlytics.android, not served): crash reports are not
 * sent anywhere; it keeps the user that later reports would name. Only the members the app calls.
 */
package com.crashlytics.android;

public class Crashlytics {
    private static String userEmail;
    private static String userName;

    /**
     * Crashlytics attaches this to later crash reports; here it is only kept.
     */
    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }
}
