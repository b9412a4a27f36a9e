/*
 * Runs the real MainActivity under Robolectric as a manual entry point, then prints the URL the
 * web view loaded and whether the no-network card is visible.
 */
package com.braletix.black.exchanger

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, outside the plain test run: Robolectric stands in for the device and starts the real
 * MainActivity, with a VIEW intent for -Dlink=URL when one is given.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val link = System.getProperty("link")
        // An empty -Dlink counts as absent, so a MAIN intent starts the default page.
        val intent = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val view = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().getFragment()!!.requireView()
        println("Loaded: " + shadowOf(view.findViewById<WebView>(R.id.wv1)).lastLoadedUrl)
        // Only VISIBLE prints true; INVISIBLE and GONE both print false.
        println("No-network card shows: " + (view.findViewById<View>(R.id.error_card)!!.visibility == View.VISIBLE))
    }
}
