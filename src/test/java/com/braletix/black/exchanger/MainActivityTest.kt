/*
 * Robolectric tests launch MainActivity with a main or view intent and check the URL its
 * WVFragment's web view loads, how in-page links are routed, back handling, pull-to-refresh, the
 * no-network card and the URL helpers. Helpers reach the fragment's views through getFragment()
 * and read Robolectric shadows, such as the last loaded URL, so no page is fetched. The last path
 * saved through GlobalApplication outlives a single activity and decides what a launch loads. For
 * that reason it is reset before every test, and again between launches inside one test.
 */
package com.braletix.black.exchanger

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the start page expected on the default locale: the en path segment plus the
     * utm_source tag the app appends.
     */
    private val startPage = "https://exchange.example/en/?utm_source=mobile_app"

    /**
     * Without this reset, a path saved by an earlier test would change which page the next launch
     * loads.
     */
    @Before
    fun resetLastPath() = GlobalApplication.saveLastPath(Constants.DEFAULT_URL)

    /**
     * A null link gives a MAIN intent, otherwise a VIEW intent carrying the link. setup() runs
     * create, start and resume, so the fragment and its web view exist on return.
     */
    private fun launch(link: String? = null): ActivityController<MainActivity> {
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Both !! make a missing fragment or view fail right here instead of later in the assertion.
     */
    private fun <T : View> MainActivity.view(id: Int) = getFragment()!!.requireView().findViewById<T>(id)!!

    /**
     * This is the last URL handed to loadUrl, as the shadow records it.
     */
    private fun MainActivity.loaded() = shadowOf(view<WebView>(R.id.wv1)).lastLoadedUrl

    /**
     * Calls the web view client directly with a main-frame GET that has a user gesture, as a tap
     * on a page link would. A true result means the client handled the URL itself and the web view
     * does not load it.
     */
    private fun MainActivity.openInPage(url: String): Boolean {
        val webView = view<WebView>(R.id.wv1)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    @Test
    fun launchLoadsStartPageWithJavaScript() {
        val activity = launch().get()
        assertTrue(activity.getFragment() is WVFragment)
        assertEquals(startPage, activity.loaded())
        assertTrue(activity.view<WebView>(R.id.wv1).settings.javaScriptEnabled)
    }

    /**
     * The ru qualifier sets the device locale, so the start page uses the ru segment.
     */
    @Test
    @Config(qualifiers = "ru")
    fun launchInRussianLoadsRussianStartPage() {
        assertEquals("https://exchange.example/ru/?utm_source=mobile_app", launch().get().loaded())
    }

    @Test
    fun deepLinkAtLaunchLoadsAppLinksOnly() {
        // A link on the app's host loads as given; the tag is joined with & because the link
        // already has a query.
        val link = "https://exchange.example/ru/rates?x=1"
        assertEquals("$link&utm_source=mobile_app", launch(link).get().loaded())
        // The first launch saved its page, which would otherwise load in place of the start page
        // expected for the foreign-host link below.
        resetLastPath()
        assertEquals(startPage, launch("https://other.example/ru/rates").get().loaded())
    }

    @Test
    fun deepLinkWhileRunningLoadsAtOnce() {
        val controller = launch()
        // newIntent hands the link to the running activity. /pay has no language segment, so en is
        // inserted, and the page also becomes the saved last path.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://exchange.example/pay")))
        val page = "https://exchange.example/en/pay?utm_source=mobile_app"
        assertEquals(page, controller.get().loaded())
        assertEquals(page, GlobalApplication.getLastPath())
    }

    @Test
    fun linksInsidePageStayOrOpenOutside() {
        val activity = launch().get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // A same-host link returns false, so the web view loads it itself, the path is saved and
        // no outside activity starts.
        assertFalse(activity.openInPage("https://exchange.example/en/rates"))
        assertEquals("https://exchange.example/en/rates", activity.loaded())
        assertEquals("https://exchange.example/en/rates", GlobalApplication.getLastPath())
        assertNull(application.nextStartedActivity)

        // A link to another host is handled by the client, which starts a VIEW intent with the tag
        // added after the existing query.
        assertTrue(activity.openInPage("https://bank.example/card?a=1"))
        val started = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://bank.example/card?a=1&utm_source=mobile_app", started.dataString)

        // A non-http scheme is neither handled nor started, so the decision is left to the web
        // view.
        assertFalse(activity.openInPage("mailto:help@exchange.example"))
        assertNull(application.nextStartedActivity)
    }

    @Test
    fun backWalksWebViewHistoryThenFinishes() {
        val activity = launch().get()
        val webView = shadowOf(activity.view<WebView>(R.id.wv1))
        // The two pushed entries give the web view a history. The first back press goes back once
        // and keeps the activity; the second finishes it.
        webView.pushEntryToHistory("https://exchange.example/en/rates")
        webView.pushEntryToHistory("https://exchange.example/en/pay")
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloadsAndStopsSpinner() {
        val activity = launch().get()
        val swiper = activity.view<SwipeRefreshLayout>(R.id.swiper)
        // The refresh listener has no public getter, so it is read from the private mListener
        // field by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        // The spinner is switched on first, so the assertion shows that the listener turns it off.
        swiper.isRefreshing = true
        (listener.get(swiper) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.view<WebView>(R.id.wv1)).reloadInvocations)
        assertFalse(swiper.isRefreshing)
    }

    @Test
    fun errorCardShowsWhenTheLastNetworkIsLost() {
        val activity = launch().get()
        val card = activity.view<View>(R.id.error_card)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val callback = connectivity.networkCallbacks.single()
        // With two networks reported, the card stays hidden while at least one remains and shows
        // only when the count drops to zero.
        val wifi = ShadowNetwork.newInstance(1)
        val cellular = ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onAvailable(cellular)
        assertEquals(View.INVISIBLE, card.visibility)
        callback.onLost(wifi)
        assertEquals(View.INVISIBLE, card.visibility)
        callback.onLost(cellular)
        assertEquals(View.VISIBLE, card.visibility)
        val fragment = activity.getFragment()!!
        // Detaching the fragment must unregister its network callback. The late onAvailable
        // afterwards passes only if a callback reaching a detached fragment does not throw.
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        assertTrue(connectivity.networkCallbacks.isEmpty())
        callback.onAvailable(wifi)
    }

    @Test
    fun lastPageSurvivesRecreation() {
        val controller = launch("https://exchange.example/ru/pay")
        controller.get().openInPage("https://exchange.example/en/rates")
        // The in-page link saved en/rates, so after recreate that page loads, tagged, instead of
        // the launch link.
        controller.recreate()
        assertEquals("https://exchange.example/en/rates?utm_source=mobile_app", controller.get().loaded())
    }

    @Test
    fun setUrlLanguageKeepsGivenLanguageElseDevices() {
        val fragment = launch().get().getFragment()!!
        // An existing language segment is kept whatever its case (ru, EN), and a path without one
        // gets the device language en.
        assertEquals("https://exchange.example/ru/rates", fragment.setUrlLanguage("https://exchange.example/ru/rates"))
        assertEquals("https://exchange.example/EN/rates", fragment.setUrlLanguage("https://exchange.example/EN/rates"))
        assertEquals("https://exchange.example/en/rates", fragment.setUrlLanguage("https://exchange.example/rates"))
    }

    @Test
    fun addUtmSourceKeepsAnyTagElseAppendsOne() {
        val fragment = launch().get().getFragment()!!
        // A utm_source parameter in any letter case is left alone. Otherwise the tag is appended
        // with & after an existing query, or with ? when there is none.
        assertEquals("https://exchange.example/?UTM_Source=x", fragment.addUtmSource("https://exchange.example/?UTM_Source=x"))
        assertEquals("https://exchange.example/?a=1&utm_source=mobile_app", fragment.addUtmSource("https://exchange.example/?a=1"))
        assertEquals("https://exchange.example/a?utm_source=mobile_app", fragment.addUtmSource("https://exchange.example/a"))
    }

    @Test
    fun appLinksMatchSchemeAndHostInAnyCase() {
        val activity = launch().get()
        // Resets the path and feeds a VIEW intent with false as the second argument. The link
        // counts as an app link only when it became the saved path unchanged.
        fun isAppLink(link: String): Boolean {
            resetLastPath()
            activity.initByIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), false)
            return GlobalApplication.getLastPath() == link
        }
        // Scheme and host match regardless of case, while http and a host that only begins with
        // the app's host are rejected.
        assertTrue(isAppLink("HTTPS://Exchange.Example/any/path?q=1"))
        assertFalse(isAppLink("http://exchange.example/ru/"))
        assertFalse(isAppLink("https://exchange.example.other.example/"))
    }
}
