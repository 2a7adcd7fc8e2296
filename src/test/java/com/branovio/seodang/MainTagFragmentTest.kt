/*
 * Hosts the tag page, MainTagFragment, as the only page of a ViewPager in a bare FragmentActivity
 * and checks the tags it loads from the server. One test checks the first five tags and what a
 * tapped tag opens. It also checks that the show-all button fills the view with eight tags and
 * hides itself. The other test scripts failing answers for the all-tags request with server.answer
 * and expects a retry dialog after each one, until a normal answer fills the view. Tag results
 * arrive asynchronously, so counts of HashtagView children are awaited with TestSupport.waitUntil.
 */
package com.branovio.seodang

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.greenfrvr.hashtagview.HashtagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainTagFragmentTest {

    /** Page 1 of the main screen, hosted in a plain activity's pager as KornMain hosts it. */
    private fun showTagPage(): FragmentActivity {
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        // FragmentPagerAdapter uses the container's id when it adds its fragments, so the pager
        // needs one.
        val pager = ViewPager(activity).apply { id = View.generateViewId() }
        activity.setContentView(pager)
        // With this behaviour only the current page is resumed; with a count of 1, that page is
        // this fragment.
        pager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = MainTagFragment_.builder().build()
            override fun getCount() = 1
        }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Reads the children in order, assuming each one is a TextView.
     */
    private fun titles(view: HashtagView) = (0 until view.childCount).map { (view.getChildAt(it) as TextView).text.toString() }

    @Test
    fun showsTheTopTagsAndATappedTagOpensItsVideos() {
        TestSupport.server()
        val activity = showTagPage()
        val tags = activity.findViewById<HashtagView>(R.id.hashtag_view)
        TestSupport.waitUntil { tags.childCount > 0 }
        assertEquals(listOf("daily", "greeting", "weather", "travel", "food"), titles(tags))

        tags.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SelectedTagContentsActivity_::class.java.name, started.component!!.className)
        assertEquals("daily", started.getStringExtra("tagName"))
        // The tag's id and link are passed as strings.
        assertEquals("7", started.getStringExtra("tagId"))
        assertEquals("/api/v1/tag/7/videos", started.getStringExtra("tagLink"))

        activity.findViewById<View>(R.id.show_all_tags_button).performClick()
        // The full list holds eight tags.
        TestSupport.waitUntil { tags.childCount == 8 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.show_all_tags_button).visibility)
    }

    @Test
    fun aFailedAllTagsRequestOffersARetry() {
        val server = TestSupport.server()
        val activity = showTagPage()
        val tags = activity.findViewById<HashtagView>(R.id.hashtag_view)
        TestSupport.waitUntil { tags.childCount > 0 }
        // Returns the latest showing alert dialog and then resets ShadowAlertDialog, so the next
        // call cannot pick up the same dialog again.
        fun retryOffered(): AlertDialog {
            TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            return ShadowAlertDialog.getLatestAlertDialog().also { ShadowAlertDialog.reset() }
        }

        // no answer, then an answer that is not the tags: each time the retry dialog
        server.answer("GET /api/v1/tag?", 0, "")
        activity.findViewById<View>(R.id.show_all_tags_button).performClick()
        // The loading dialog is captured when the request starts; it must be gone once the tags
        // arrive.
        val loading = ShadowDialog.getLatestDialog()
        val noAnswer = retryOffered()
        server.answer("GET /api/v1/tag?", 502, "<html>Bad Gateway</html>")
        // Pressing retry reissues the request, which now gets the next scripted answer.
        noAnswer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val badAnswer = retryOffered()
        server.answer("GET /api/v1/tag?", 0, null)
        badAnswer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { tags.childCount == 8 }
        assertFalse(loading.isShowing)
    }
}
