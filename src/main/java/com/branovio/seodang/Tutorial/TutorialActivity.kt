package com.branovio.seodang.Tutorial

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.branovio.seodang.KornMain_
import com.branovio.seodang.R
import com.dev.sacot41.scviewpager.SCViewPager

/**
 * The launcher. While the preference "tutorialFlag" is still true (the sixth page's start button
 * clears it), or when settings reopen it (viaSetup), it shows the tutorial pages; otherwise it
 * opens the main screen.
 */
class TutorialActivity : AppCompatActivity() {
    var viaSetup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viaSetup = intent.getBooleanExtra("viaSetup", false)
        // The flag defaults to true, so a first launch shows the tutorial. The viaSetup extra
        // bypasses the check entirely.
        if (!viaSetup && !getSharedPreferences("tutorialFlag", Context.MODE_PRIVATE).getBoolean("tutorialFlag", true)) {
            KornMain_.intent(this).start()
            // Finishing keeps the launcher off the back stack, and return skips inflating the
            // tutorial layout.
            finish()
            return
        }
        setContentView(R.layout.activity_tutorial)
        findViewById<SCViewPager>(R.id.tutorial_viewpager).adapter = TutorialPagerAdapter(supportFragmentManager)
    }

    /**
     * Only the visible page is resumed, while the others are held at most started.
     */
    class TutorialPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Positions past 1 all map to the sixth page. With a count of 3 that means position 2.
         */
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> TutorialSecondFragment_.builder().build()
            1 -> TutorialThirdFragment_.builder().build()
            else -> TutorialSixthFragment_.builder().build()
        }

        override fun getCount(): Int = 3
    }
}
