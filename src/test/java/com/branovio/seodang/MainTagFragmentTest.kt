package com.branovio.seodang

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.greenfrvr.hashtagview.HashtagView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTagFragmentTest {

    /** Page 1 of the main screen, hosted in a plain activity's pager as KornMain hosts it. */
    private fun showTagPage(): FragmentActivity {
        val activity = Robolectric.setupActivity(FragmentActivity::class.java)
        val pager = ViewPager(activity).apply { id = View.generateViewId() }
        activity.setContentView(pager)
        pager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = MainTagFragment_.builder().build()
            override fun getCount() = 1
        }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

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
        assertEquals("7", started.getStringExtra("tagId"))
        assertEquals("/api/v1/tag/7/videos", started.getStringExtra("tagLink"))

        activity.findViewById<View>(R.id.show_all_tags_button).performClick()
        TestSupport.waitUntil { tags.childCount == 8 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.show_all_tags_button).visibility)
    }
}
