package com.branovio.seodang

import android.app.Application
import android.content.Context

/**
 * The application named in the manifest; it keeps the application context for the code that runs
 * outside any component (ServerApiManagerClass reads the server URL through it).
 */
open class ApplicationClass : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /**
         * Set in onCreate, before any component runs; reading it earlier throws, because the
         * lateinit is still unset.
         */
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
