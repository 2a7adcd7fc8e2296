package com.branovio.seodang

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.branovio.seodang.Dialog.GoToPaymentDialog
import com.branovio.seodang.Dialog.OnceVideoDialog
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.statics.UserInfo
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelectedTagContentsActivityTest {
    @Before fun setUp() = startTagScreens()

    /** The "daily" tag's screen, as the tags tab opens it, with its rows laid out. */
    private fun openDaily(): SelectedTagContentsActivity_ {
        val activity = Robolectric.buildActivity(SelectedTagContentsActivity_::class.java,
            SelectedTagContentsActivity_.intent(TestSupport.context).tagName("daily").tagLink("/api/v1/tag/7/videos").tagId("7").get()).setup().get()
        TestSupport.waitUntil { rows(activity, R.id.seleted_tag_content_recyclerview).childCount > 0 }
        return activity
    }

    private fun tapRow(activity: Activity, position: Int) {
        rows(activity, R.id.seleted_tag_content_recyclerview).getChildAt(position).performClick()
    }

    @Test
    fun showsTheTagsVideos() {
        TestSupport.server()
        val activity = openDaily()
        assertEquals("daily", activity.findViewById<TextView>(R.id.sd_actionbar_title).text.toString())
        assertEquals(listOf(1, 2, 3, 4, 5), activity.videoList.map { it.videoId })
        val row = rows(activity, R.id.seleted_tag_content_recyclerview).getChildAt(0)
        assertEquals("아니요, 차가운 걸로 주세요.", row.findViewById<TextView>(R.id.tag_content_korean_subtitle).text.toString())
        assertEquals("No, an iced one, please.", row.findViewById<TextView>(R.id.tag_content_global_subtitle).text.toString())
    }

    @Test
    fun aSignedInTapWithAFreePlayLeftStartsStep1WithTheClip() {
        TestSupport.signIn(TestSupport.server())
        val activity = openDaily()
        tapRow(activity, 0)
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is OnceVideoDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.once_video_watch_button).performClick()

        val clip = activity.videoList[0]
        val step1 = shadowOf(activity).nextStartedActivity
        assertEquals(PlayVideoWithSubtitleActivity_::class.java.name, step1.component!!.className)
        assertEquals("kF3x9QbT2mA", step1.getStringExtra("youtubeVideoId"))
        assertEquals(1, step1.getIntExtra("videoId", 0))
        assertEquals(clip.focusSub.koreanSub, step1.getStringExtra("focusKoreanSub"))
        assertEquals(clip.focusSub.koreanVB, step1.getStringExtra("focusVB"))
        assertEquals("/api/v1/subtitle/1", step1.getStringExtra("subtitleLink"))
        assertEquals(clip.endTime, step1.getDoubleExtra("endTime", -1.0), 0.0)
        assertEquals(clip.focusSub.vpos, step1.getDoubleExtra("focusStartTime", -1.0), 0.0)
        assertEquals(clip.focusSub.vend, step1.getDoubleExtra("focusEndTime", -1.0), 0.0)

        // once Step 1 has recorded the watch (its stage post), the clip plays again without a dialog
        OkHttpClient().newCall(ServerApiManagerClass.setVideoStageState(ServerApiManagerClass.ServerApi.VIDEO,
            hashMapOf<String, Any>("val" to "1"), UserInfo.mToken, "1")).execute().close()
        tapRow(activity, 0)
        TestSupport.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(1, shadowOf(activity).nextStartedActivity.getIntExtra("videoId", 0))
    }

    @Test
    fun withNoFreePlaysLeftThePaymentPromptGoesToThePurchase() {
        val token = TestSupport.signIn(TestSupport.server())
        for (clip in 2..4) {  // the free plays, used up on other clips that Step 1 opened
            OkHttpClient().newCall(ServerApiManagerClass.setVideoStageState(ServerApiManagerClass.ServerApi.VIDEO,
                hashMapOf<String, Any>("val" to "1"), token, "$clip")).execute().close()
        }
        val purchase = TestSupport.broadcasts("need_purchase")
        val activity = openDaily()
        tapRow(activity, 0)
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() is GoToPaymentDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.go_to_payment_button).performClick()
        TestSupport.waitUntil { purchase() == 1 }
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
