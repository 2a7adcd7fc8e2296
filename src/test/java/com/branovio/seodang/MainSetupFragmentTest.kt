/*
 * Drives the settings page, MainSetupFragment, inside a bare FragmentActivity under Robolectric
 * and checks what it shows and what it stores. The areas covered are account text, Facebook
 * sign-in through SignInDialog, logout behind a confirm dialog, buying while billing is
 * unavailable, two switches, cache deletion and the tutorial link. Each test prepares state
 * through TestSupport (server, signIn, shared preferences or UserInfo), calls showSetupPage and
 * clicks views. It then checks view text, preference values read through pref, UserInfo fields and
 * counts of local broadcasts. Asynchronous callbacks are awaited with TestSupport.waitUntil or by
 * idling the main looper, so the assertions run only after the page's posted work has finished.
 */
package com.branovio.seodang

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.branovio.seodang.Dialog.SignInDialog
import com.branovio.seodang.Tutorial.TutorialActivity
import com.branovio.seodang.statics.UserInfo
import com.facebook.AccessToken
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/** A plain host for page 3 in the place of KornMain, keeping the purchase results it is handed. */
class SetupHostActivity : FragmentActivity(), PurchasesUpdatedListener {
    /**
     * Response codes in the order onPurchasesUpdated received them. The billing test expects this
     * to stay empty, which shows that no purchase result came back to the host.
     */
    val purchaseResults = ArrayList<Int>()
    /**
     * Only the response code is kept and the purchase list is dropped, so tests can compare codes
     * but not purchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        purchaseResults.add(billingResult.responseCode)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainSetupFragmentTest {
    @Before fun setUp() = startTagScreens()

    /**
     * Each call builds a new host through its full create, start and resume cycle. It adds a new
     * fragment and idles the main looper so that work the fragment posted during its lifecycle has
     * run before the caller looks at views. Two calls give two independent activities, which the
     * switch test relies on to prove that values come back from preferences.
     */
    private fun showSetupPage(): SetupHostActivity {
        val activity = Robolectric.setupActivity(SetupHostActivity::class.java)
        // commitNow runs the transaction synchronously, so the fragment's views can be found on
        // the returned activity at once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MainSetupFragment_.builder().build()).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Returns null only when the key is absent. An expected "" therefore means an empty value was
     * written, not that the key was removed.
     */
    private fun pref(file: String, key: String) = TestSupport.context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun showsTheStoredNicknameAndExpiry() {
        // The nickname comes from signIn and the expiry is written straight to preferences before
        // the page exists, so the page must read both when it is created.
        TestSupport.signIn(TestSupport.server(), nickname = "Minji")
        TestSupport.context.getSharedPreferences("paidExpire", Context.MODE_PRIVATE).edit().putString("preferPaidExpire", "Mar 05, 2031").commit()
        val activity = showSetupPage()
        assertEquals("Minji", text(activity, R.id.setup_nickname_text))
        assertEquals("Subscribed until Mar 05, 2031", text(activity, R.id.setup_expire_text))
        // With a session present, the login button reads as a logout action.
        assertEquals("Log out", text(activity, R.id.setup_login_button))
    }

    @Test
    fun aFacebookSignInFromSettingsStoresAndShowsTheAccountAndItsExpiry() {
        val server = TestSupport.server()
        // the account Firebase makes of Facebook user 10001, already paid on the server
        val uid = java.util.UUID.nameUUIDFromBytes("facebook.com:10001".toByteArray()).toString().replace("-", "")
        // The account is registered and marked paid on the server before sign-in, so the paid
        // state and expiry can only reach preferences through the sign-in path.
        server.join(uid, "Minji Kim", "Facebook")
        // paidUntil gives both the stored expiry and the text the page displays; both are checked
        // after login.
        val (expire, shown) = TestSupport.paidUntil()
        server.markPaid(uid, expire)
        // The returned function reports how many "success_login" broadcasts have arrived since
        // this call; each later call reads the current count.
        val loggedIn = TestSupport.broadcasts("success_login")
        val activity = showSetupPage()
        // Establishes that the page starts signed out before the button is pressed.
        assertEquals("Not signed in", text(activity, R.id.setup_nickname_text))

        // Signed out, the login button opens SignInDialog rather than a logout confirm.
        activity.findViewById<View>(R.id.setup_login_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as SignInDialog
        dialog.findViewById<View>(R.id.sns_login_facebook_layout).performClick()
        TestSupport.finishFacebookLogin(activity, "10001", "Minji", "Kim")

        // Everything after this depends on the whole sign-in chain having finished, which exactly
        // one login broadcast marks.
        TestSupport.waitUntil { loggedIn() == 1 }
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(uid, pref("userID", "preferUserId"))
        assertEquals("Purchased", pref("paid", "preferPaid"))
        assertEquals(shown, pref("paidExpire", "preferPaidExpire"))
        // The token kept in UserInfo must match the one the server returns from join for the same
        // uid.
        assertEquals(server.join(uid, "", ""), UserInfo.mToken)
        assertEquals("Minji Kim", text(activity, R.id.setup_nickname_text))
        assertEquals("Subscribed until $shown", text(activity, R.id.setup_expire_text))
        // A successful sign-in dismisses the dialog by itself.
        assertFalse(dialog.isShowing)
        // Device registration finishes after the login broadcast, so it is awaited on its own.
        TestSupport.waitUntil { server.device(uid).isNotEmpty() }

        // the SDK refreshing the token keeps the session
        val loggedOut = TestSupport.broadcasts("success_logout")
        val token = AccessToken.getCurrentAccessToken()!!
        // Installs a new token for the same app and user, expiring 7,200,000 ms (two hours) ahead.
        // The page must not treat this change as a logout, and the stored user id must stay.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token-refreshed", token.applicationId, token.userId, token.permissions,
            null, null, token.source, Date(System.currentTimeMillis() + 7200000), Date(), null))
        // Idling lets any token-change callback run before the logout count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, loggedOut())
        assertEquals(uid, pref("userID", "preferUserId"))
    }

    @Test
    fun aFacebookSignInAfterLoggingOutStoresTheNewAccount() {
        // Only the server's setup is needed here; its handle is not used.
        TestSupport.server()
        val loggedIn = TestSupport.broadcasts("success_login")
        val loggedOut = TestSupport.broadcasts("success_logout")
        val activity = showSetupPage()
        // Repeats the three-step Facebook flow. It works only while signed out, because when
        // signed in the same button opens the logout confirm instead.
        fun facebookSignIn(userId: String, firstName: String, lastName: String) {
            activity.findViewById<View>(R.id.setup_login_button).performClick()
            (ShadowDialog.getLatestDialog() as SignInDialog).findViewById<View>(R.id.sns_login_facebook_layout).performClick()
            TestSupport.finishFacebookLogin(activity, userId, firstName, lastName)
        }
        facebookSignIn("10001", "Minji", "Kim")
        TestSupport.waitUntil { loggedIn() == 1 }
        activity.findViewById<View>(R.id.setup_login_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for both broadcasts ensures the logout has fully settled before the second
        // sign-in starts.
        TestSupport.waitUntil { loggedOut() == 2 }  // Google's sign-out and the Facebook token tracker

        facebookSignIn("10002", "Jisoo", "Park")
        TestSupport.waitUntil { loggedIn() == 2 }
        // The stored user id must be the new account's uid, not the first account's.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, pref("userID", "preferUserId"))
        assertEquals("Jisoo Park", text(activity, R.id.setup_nickname_text))
    }

    @Test
    fun buyingWhileBillingIsUnavailableLeavesTheUserUnpaid() {
        // The user is signed in but has no paid state.
        TestSupport.signIn(TestSupport.server())
        val activity = showSetupPage()
        activity.findViewById<View>(R.id.setup_purchase_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // With billing unavailable, the purchase button must neither start an activity nor report
        // a purchase result.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.purchaseResults.isEmpty())
        assertEquals("Price not available", text(activity, R.id.setup_item_pay_text))
        // The paid preference and UserInfo.mPaidStatus both stay empty, and the expiry line falls
        // back to its no-subscription text.
        assertEquals("", pref("paid", "preferPaid"))
        assertEquals("", UserInfo.mPaidStatus)
        assertEquals("No subscription", text(activity, R.id.setup_expire_text))
    }

    @Test
    fun loggingOutAfterTheConfirmClearsTheSessionAndBroadcastsIt() {
        TestSupport.signIn(TestSupport.server(), nickname = "Minji")
        TestSupport.context.getSharedPreferences("paidExpire", Context.MODE_PRIVATE).edit().putString("preferPaidExpire", "Mar 05, 2031").commit()
        // The expiry is also set in memory, so logout has to clear the static field as well as the
        // preference.
        UserInfo.mPaidExpireDate = "Mar 05, 2031"
        val loggedOut = TestSupport.broadcasts("success_logout")
        val activity = showSetupPage()

        // cancel keeps the user signed in
        activity.findViewById<View>(R.id.setup_login_button).performClick()
        // The negative button dismisses the dialog without broadcasting or clearing anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, loggedOut())
        assertEquals("Minji", pref("userNick", "preferUserNick"))

        activity.findViewById<View>(R.id.setup_login_button).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Google's sign-out task ends (here without Play services, as a failure) before the app logs out
        TestSupport.waitUntil { loggedOut() == 1 }
        // Every session preference must be set to "". The file name is passed as the assertion
        // message, so a failure names the file that still held a value.
        for ((file, key) in listOf("paid" to "preferPaid", "paidExpire" to "preferPaidExpire", "token" to "preferToken", "userType" to "preferUserType",
                "userNick" to "preferUserNick", "userID" to "preferUserId")) {
            assertEquals(file, "", pref(file, key))
        }
        // The five static session fields are emptied along with the preferences.
        assertEquals(listOf("", "", "", "", ""), listOf(UserInfo.mToken, UserInfo.mUserId, UserInfo.mNickname, UserInfo.mUserSnsType, UserInfo.mPaidExpireDate))
        assertEquals("Not signed in", text(activity, R.id.setup_nickname_text))
        assertFalse(confirm.isShowing)
    }

    @Test
    fun theSwitchesWriteTheFeedOrderAndRomanizationThatOtherScreensRead() {
        val activity = showSetupPage()
        val feedOrder = activity.findViewById<Switch>(R.id.setup_reverse_feed_switch)
        // On a fresh install the feed-order switch starts off.
        assertFalse(feedOrder.isChecked)
        feedOrder.performClick()
        val prefs = TestSupport.context.getSharedPreferences("reverseFeed", Context.MODE_PRIVATE)
        // The click writes the value at once; there is no separate save step.
        assertTrue(prefs.getBoolean("reverseFeed", false))
        // KornMain reloads the feed when this differs from the order it saw last
        assertFalse(prefs.getBoolean("previousReverseFeed", false))

        activity.findViewById<Switch>(R.id.setup_romanization_switch).performClick()
        // Mode 0 is the same value as Context.MODE_PRIVATE.
        assertTrue(TestSupport.context.getSharedPreferences("turnOffRomanization", 0).getBoolean("turnOffRomanization", false))

        // shown again, the page reads both back
        val again = showSetupPage()
        // This is a new activity and fragment, so the checked states can only come from the stored
        // preferences.
        assertTrue(again.findViewById<Switch>(R.id.setup_reverse_feed_switch).isChecked)
        assertTrue(again.findViewById<Switch>(R.id.setup_romanization_switch).isChecked)
    }

    @Test
    fun deleteCacheEmptiesTheCacheFolderAndSaysSo() {
        val cache = TestSupport.context.cacheDir
        // A nested folder holding a file plus a top-level file, so deletion has to be recursive
        // and must also remove plain files at the top level.
        File(cache, "image_manager_disk_cache").mkdirs()
        File(cache, "image_manager_disk_cache/thumb.0").writeText("jpeg")
        File(cache, "subtitle.json").writeText("{}")
        val activity = showSetupPage()

        activity.findViewById<View>(R.id.setup_delete_cache_button).performClick()
        // Checked right after the click, so the deletion has to finish within the click handler.
        assertEquals(0, cache.listFiles()!!.size)
        // A confirmation dialog is shown after the deletion, and its positive button closes it.
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theTutorialOpensAgainFromSettings() {
        val activity = showSetupPage()
        activity.findViewById<View>(R.id.setup_tutorial_button).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, started.component!!.className)
        // The tutorial launch carries viaSetup set to true.
        assertTrue(started.getBooleanExtra("viaSetup", false))
    }
}
