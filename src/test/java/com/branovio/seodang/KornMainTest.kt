/*
 * Robolectric tests of the app's entry screens and KornMain_. They cover the three-page tutorial
 * whose start button sets the first-run flag, the bottom bar and its reaction to login, logout and
 * purchase broadcasts, and a stored sign-in. For that sign-in, KornMain_ checks the token, sends
 * the device record and stores the paid status. Before each test, setUp runs startTagScreens and
 * the local ApiServer. Tests override single requests with answer().
 */
package com.branovio.seodang

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.branovio.seodang.Dialog.BiPopupDialog
import com.branovio.seodang.Tutorial.TutorialActivity
import com.branovio.seodang.Tutorial.TutorialSixthFragment
import com.branovio.seodang.util.NonSwipeableViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KornMainTest {
    private val context get() = TestSupport.context
    /**
     * Reads use the default true, so the check at 611 passes only if the start button actually
     * wrote false.
     */
    private fun tutorialFlag() = context.getSharedPreferences("tutorialFlag", Context.MODE_PRIVATE)

    @Before fun setUp() {
        startTagScreens()
        TestSupport.server()
    }

    @Test
    fun firstRunShowsTheTutorialWhoseStartOpensTheMainScreen() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val pager = tutorial.findViewById<androidx.viewpager.widget.ViewPager>(R.id.tutorial_viewpager)
        assertEquals(3, pager.adapter!!.count)
        // Selecting the last page makes the pager create the page that holds the start button;
        // waitUntil keeps running until that view is attached.
        pager.currentItem = 2
        TestSupport.waitUntil { tutorial.findViewById<View>(R.id.start) != null }
        // the last page sizes its own image, not another page's of the same id
        val last = tutorial.supportFragmentManager.fragments.filterIsInstance<TutorialSixthFragment>().single()
        assertSame(last.view!!.findViewById<View>(R.id.imageview), last.imageView)

        tutorial.findViewById<View>(R.id.start).performClick()
        // Start must open KornMain_, finish the tutorial and store the flag as false.
        assertEquals(KornMain_::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
        assertTrue(tutorial.isFinishing)
        assertFalse(tutorialFlag().getBoolean("tutorialFlag", true))

        // With the flag stored, a second launch goes straight to KornMain_ and finishes itself
        // without showing a page.
        val again = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        assertEquals(KornMain_::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun theBottomBarSwitchesPagesAndALogoutGreysTheBookmarkTab() {
        val main = Robolectric.buildActivity(KornMain_::class.java).setup().get()
        val pager = main.findViewById<NonSwipeableViewPager>(R.id.main_viewpager)
        // The four checkboxes are in bottom-bar order. After each tap, only the tapped tab's icon
        // is checked: tag is index 1, settings is index 3.
        val icons = listOf(R.id.bottom_base_contents_icon, R.id.bottom_base_tag_icon, R.id.bottom_base_bookmark_icon, R.id.bottom_base_setup_icon)
            .map { main.findViewById<CheckBox>(it) }
        main.findViewById<View>(R.id.bottom_base_tag_layout).performClick()
        TestSupport.waitUntil { pager.currentItem == 1 }
        assertEquals(listOf(false, true, false, false), icons.map { it.isChecked })
        main.findViewById<View>(R.id.bottom_base_setup_layout).performClick()
        TestSupport.waitUntil { pager.currentItem == 3 }
        assertEquals(listOf(false, false, false, true), icons.map { it.isChecked })

        // signed out from the start: the bookmark tab is greyed; a sign-in and a sign-out switch it
        val broadcasts = LocalBroadcastManager.getInstance(main)
        val bookmarkTab = main.findViewById<View>(R.id.bottom_base_bookmark_layout)
        assertFalse(bookmarkTab.isClickable)
        broadcasts.sendBroadcast(Intent("success_login"))
        TestSupport.waitUntil { bookmarkTab.isClickable }
        // The enabled bookmark icon is fully opaque; the greyed one is drawn at alpha 0.4.
        assertEquals(1f, icons[2].alpha, 0f)
        broadcasts.sendBroadcast(Intent("success_logout"))
        TestSupport.waitUntil { !bookmarkTab.isClickable }
        assertEquals(0.4f, icons[2].alpha, 0f)

        main.findViewById<View>(R.id.bottom_base_contents_layout).performClick()
        TestSupport.waitUntil { pager.currentItem == 0 }
        // A need_purchase broadcast sent while the contents tab is showing moves the pager to the
        // settings tab and checks its icon.
        broadcasts.sendBroadcast(Intent("need_purchase"))
        TestSupport.waitUntil { pager.currentItem == 3 && icons[3].isChecked }

        main.findViewById<View>(R.id.frame_logo_image).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is BiPopupDialog)
    }

    @Test
    fun aStoredSessionGetsItsTokenCheckedAndThePushKeySent() {
        val server = TestSupport.server()
        // The claims JSON is Base64-encoded URL-safe without wrapping and placed between dummy
        // header and signature parts, giving the three-part shape of a JWT. The signed-in user's
        // uid is then registered on the server.
        val claims = Base64.encodeToString("""{"sub":"1001","name":"Minji"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.$claims.s", null))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        TestSupport.signIn(server, uid, "Minji", "Google")
        // paidUntil gives the expiry handed to the server and the string the app is expected to
        // store for it, compared at 666.
        val (expire, shown) = TestSupport.paidUntil()
        server.markPaid(uid, expire)

        Robolectric.buildActivity(KornMain_::class.java).setup()
        // The wait covers both results, a device record for the uid and a non-empty preferPaid,
        // because the test reads both below.
        TestSupport.waitUntil { server.device(uid).isNotEmpty() &&
            context.getSharedPreferences("paid", Context.MODE_PRIVATE).getString("preferPaid", "") != "" }
        // The device record reports the type Android. The stored expiry must equal the expected
        // form, not the server's raw value.
        assertEquals("Android", server.device(uid)["device_type"])
        assertEquals("Purchased", context.getSharedPreferences("paid", Context.MODE_PRIVATE).getString("preferPaid", ""))
        assertEquals(shown, context.getSharedPreferences("paidExpire", Context.MODE_PRIVATE).getString("preferPaidExpire", ""))
    }

    @Test
    fun anExpiryInAnotherFormStopsNeitherTheTokenCheckNorItsRefresh() {
        val server = TestSupport.server()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h.${Base64.encodeToString("""{"sub":"1002"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)}.s", null))
        val token = TestSupport.signIn(server, FirebaseAuth.getInstance().currentUser!!.uid)
        val answer = """{"paid":"Purchased","paidExpire":"2027-12-13","token":"$token","nickname":"Tester"}"""
        val paid = context.getSharedPreferences("paid", Context.MODE_PRIVATE)
        // Exceptions thrown on any thread, including background ones, are collected instead of
        // ending the run. The previous handler comes back in finally.
        val crashes = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
        try {
            fun launch() {
                // The paid preferences are cleared first, so the wait below sees this launch's
                // write rather than the one left by an earlier launch.
                paid.edit().clear().commit()
                Robolectric.buildActivity(KornMain_::class.java).setup()
                TestSupport.waitUntil { paid.getString("preferPaid", "") == "Purchased" }
                // The extra 300 ms gives any work that follows the paid write time to throw, so
                // the check at 695 can catch it.
                Thread.sleep(300)
            }
            // In the first launch the token answer is read directly, and its paidExpire is a plain
            // date rather than the usual form.
            server.answer("GET /api/v1/token", 200, answer)
            launch()
            // a token answer that can't be read falls back to the refresh
            server.answer("GET /api/v1/token", 200, "{}")
            // The PATCH answer serves the refresh that follows the unreadable "{}" answer and
            // carries the same date-only expiry.
            server.answer("PATCH /api/v1/token", 200, answer)
            launch()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Comparing against an empty list prints every collected exception in the failure message.
        assertEquals(emptyList<Throwable>(), synchronized(crashes) { crashes.toList() })
    }
}
