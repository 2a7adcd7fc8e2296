/*
 * Process-wide static fields, strings starting empty and one flag starting true, that any code can
 * read or overwrite.
 */
package com.branovio.seodang.statics;

public class UserInfo {
    static public String mUserId = "";
    static public String mToken = "";
    static public boolean usePaymentVersion = true;
    public static String mPaidExpireDate = "";
    public static String mPaidStatus = "";
    public static String mUserSnsType = "";
    public static String mNickname = "";
}
