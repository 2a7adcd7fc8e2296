/*
 * Checks how ServerApiManagerClass builds requests and how the video models read JSON, without
 * sending anything over the network. Requests are only inspected: the URL under the api_server_url
 * resource, query parameters, the Authorization header and the form body. The model test parses a
 * full video JSON into ObjectVideo, checks fields at both levels and the dictionary list, then
 * passes its focus subtitle through a Parcel and reads it back.
 */
package com.branovio.seodang

import android.content.Context
import android.os.Parcel
import com.branovio.seodang.ObjectModel.ObjectFocusSub
import com.branovio.seodang.ObjectModel.ObjectVideo
import com.branovio.seodang.network.ServerApiManagerClass
import com.branovio.seodang.network.ServerApiManagerClass.ServerApi
import com.branovio.seodang.statics.UserInfo
import okhttp3.FormBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkAndModelTest {
    /**
     * A getter, so the URL is read from the string resource each time it is used.
     */
    private val base get() = RuntimeEnvironment.getApplication().getString(R.string.api_server_url)

    @Test
    fun requestsUseServerUrlQueryAndRawToken() {
        // The token goes into Authorization exactly as given, with no scheme prefix. The Korean
        // query value reads back unchanged through queryParameter.
        val get = ServerApiManagerClass.getRequestGetWithToken(ServerApi.VIDEO_SEARCH,
            hashMapOf<String, Any>("keyword" to "인사", "page" to "1"), "tok-1")
        assertEquals("$base/api/v1/video/search", get.url().toString().substringBefore('?'))
        assertEquals("인사", get.url().queryParameter("keyword"))
        assertEquals("1", get.url().queryParameter("page"))
        assertEquals("tok-1", get.header("Authorization"))

        // The id is placed in the path. An empty token still produces the header, with an empty
        // value.
        val permission = ServerApiManagerClass.checkVideoPermission(ServerApi.VIDEO, "", "7")
        assertEquals("$base/api/v1/video/7/permission", permission.url().toString())
        assertEquals("", permission.header("Authorization"))
    }

    @Test
    fun postSendsListsAsRepeatedKeysWithTheStoredToken() {
        // With the static token empty, getRequestPost has to fall back to the token stored in the
        // "token" preference.
        UserInfo.mToken = ""
        RuntimeEnvironment.getApplication().getSharedPreferences("token", Context.MODE_PRIVATE)
            .edit().putString("preferToken", "stored-token").commit()
        val post = ServerApiManagerClass.getRequestPost(ServerApi.QUIZ,
            hashMapOf<String, Any>("answer" to arrayListOf("안녕 하세요", "고마워요"), "val" to 3))
        assertEquals("POST", post.method())
        assertEquals("stored-token", post.header("Authorization"))
        val form = post.body() as FormBody
        val fields = (0 until form.size()).map { form.name(it) to form.value(it) }
        assertTrue(fields.containsAll(listOf("answer[]" to "안녕 하세요", "answer[]" to "고마워요", "val" to "3")))
        assertEquals(3, fields.size)
        val sent = Buffer().also { form.writeTo(it) }.readUtf8()
        // Once encoded, the brackets are escaped as %5B%5D.
        assertTrue(sent.contains("answer%5B%5D="))
        // Leaves the static token empty for later tests in the same process.
        UserInfo.mToken = ""
    }

    @Test
    fun videoParsesFocusSubtitleAndDictionaryAndSurvivesAParcel() {
        // start is a fraction while end is a whole number, and the subtitle link sits under
        // _links.subtitle.href.
        val json = JSONObject("""{"id":4,"type":"drama","url":"aBcDeFgHiJk","title":"Greetings","desc":"d",
            "thumbUrl":"t","start":10.5,"end":40,"length":30,"levels":1,"available":true,"bookmark":true,
            "stage":2,"rating":4,"tags":["인사","daily"],
            "focusSub":{"id":41,"videoId":4,"vpos":12.5,"vend":15,"ko":"만나서 반가워요","kovb":"mannaseo bangawoyo",
              "global":"Nice to meet you","dicts":[{"title":"만나다","desc":"to meet"},{"title":"반갑다","desc":"glad"}]},
            "_links":{"subtitle":{"href":"/api/v1/subtitle/4"}}}""")
        val video = ObjectVideo(json)
        assertEquals(4, video.videoId)
        assertEquals("aBcDeFgHiJk", video.videoUrl)
        assertEquals(10.5, video.startTime, 0.0)
        assertEquals(2, video.stage)
        assertEquals(listOf("인사", "daily"), video.tags)
        assertEquals("/api/v1/subtitle/4", video.subTitleLink)
        val focus = video.focusSub
        assertEquals(12.5, focus.vpos, 0.0)
        assertEquals("mannaseo bangawoyo", focus.koreanVB)
        assertEquals(listOf("만나다" to "to meet", "반갑다" to "glad"), focus.dictsList.map { it.title to it.desc })

        val parcel = Parcel.obtain()
        parcel.writeParcelable(focus, 0)
        // The read position must be rewound to 0 before reading, or nothing is read back.
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<ObjectFocusSub>(ObjectFocusSub::class.java.classLoader)!!
        // recycle returns the parcel to its pool; the copy read out of it stays usable.
        parcel.recycle()
        assertEquals("Nice to meet you", copy.globalSub)
        assertEquals(listOf("만나다", "반갑다"), copy.dictsList.map { it.title })
    }
}
