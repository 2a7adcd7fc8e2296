package com.branovio.seodang

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

/**
 * The learning report the user is asked to share: how many clips were learnt to the end, and a
 * button that hands the report to any app that shares text.
 */
class ShareReportActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_report)
        // Without the WATCH_COUNT extra the report shows 0.
        val report = getString(R.string.share_report_text, intent.getIntExtra(WATCH_COUNT, 0))
        findViewById<TextView>(R.id.share_report_text).text = report
        findViewById<TextView>(R.id.share_report_button).setOnClickListener {
            // The text shared is exactly the text shown, built once in onCreate.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)
            startActivity(Intent.createChooser(send, getString(R.string.common_share_text)))
            // Finishing right after launching the chooser means going back skips this screen.
            finish()
        }
    }

    companion object {
        const val WATCH_COUNT = "watchCount"

        /**
         * JvmStatic lets Java call ShareReportActivity.newInstance directly.
         */
        @JvmStatic
        fun newInstance(context: Context, watchCount: Int): Intent =
            Intent(context, ShareReportActivity::class.java).putExtra(WATCH_COUNT, watchCount)
    }
}
