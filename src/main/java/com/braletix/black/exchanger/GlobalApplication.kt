/*
 * Keeps the last visited site URL in static, process-wide state, starting at the default URL, so
 * the activity and the fragment share one current page.
 */
package com.braletix.black.exchanger

import android.app.Application
import android.content.Context

class GlobalApplication : Application() {
    companion object {
        private var appContext: Context? = null
        /**
         * This lives only in memory, so a new process starts again from the default URL.
         */
        private var lastPath: String = Constants.DEFAULT_URL

        fun getLastPath(): String {
            return lastPath
        }

        fun saveLastPath(url: String) {
            lastPath = url
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
