package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.branovio.seodang.Tutorial.TutorialActivity
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start command here, not part of the test run (surefire's includes don't match it):
 * the stand-in server, then the launcher under Robolectric, its host, as a new user sees it, or
 * with -Dlaunch.returning=true as a user who has seen the tutorial. It prints what the screen
 * shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val context = TestSupport.context
        TestSupport.server()
        // the host's part: the manifest's init providers, which Robolectric does not run
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "${context.packageName}.FacebookInitProvider")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${context.packageName}.firebaseinitprovider")
        if (System.getProperty("launch.returning") == "true") {
            // commit, not apply, so the flag is written before the tutorial reads it.
            context.getSharedPreferences("tutorialFlag", Context.MODE_PRIVATE).edit().putBoolean("tutorialFlag", false).commit()
        }
        var activity: Activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // For a returning user the tutorial starts KornMain_ right away. Robolectric only records
        // that start, so the activity is built here from the recorded intent.
        shadowOf(activity).nextStartedActivity?.let { activity = Robolectric.buildActivity(KornMain_::class.java, it).setup().get() }
        // let the screen load what it asks the server for
        repeat(30) {
            // Both steps are needed: idleFor runs the main looper's posted work, and the sleep
            // gives the network threads time to answer. Thirty rounds give about 3 s of each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        println("Launched ${activity.javaClass.simpleName}")
        dump(root, "")
        // The decor view must be laid out by now, because a width or height of zero makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png (${root.width}x${root.height})")
    }

    private fun dump(view: View, indent: String) {
        // Hidden and fully clipped views are left out, together with their children.
        if (view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(Rect())) return
        // Ids without a resource name print nothing instead of failing.
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
