/*
 * Robolectric tests that show a TocaWebView overlay in the activity started by AndroidHost and
 * check what reaches Unity through host.unityMessages(). Each call to show builds a new
 * TocaWebView whose listener bumps the shared closed counter, and returns the overlay's WebView or
 * null if none was added. The counter is never reset within a test, so assertClosed takes the
 * running total and each closing path must be checked in order.
 */
package com.renratia.view

import android.Manifest
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.renratia.AndroidHost
import com.renratia.R
import com.renratia.activity.RenraTiaGameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class TocaWebViewTest {
    private lateinit var host: AndroidHost
    private lateinit var controller: ActivityController<RenraTiaGameActivity>
    private val activity get() = controller.get()
    /**
     * The count carries over between overlays in one test, so the fourth close in a test expects
     * 4, not 1.
     */
    private var closed = 0

    private val url = "https://example.com/page"

    @Before
    fun setUp() {
        host = AndroidHost(expansionFile = true)
        controller = host.start()
    }

    private fun show(props: TocaWebViewProperties = TocaWebViewProperties(url, precheckServer = true,
            nativeCloseButton = true, forwardNonHttpLinks = true, callbackDidDisappear = "OnGone")): WebView? {
        TocaWebView().apply { setWebViewListener { closed++ } }.show(activity, props, null)
        // Returns null when no overlay WebView is in the layout, as after a failed precheck.
        return activity.findViewById(R.id.tocawebview_webview)
    }

    private fun assertClosed(times: Int) {
        host.idle()
        assertNull(activity.findViewById(R.id.tocawebview_webview))
        assertEquals(times, closed)
        assertEquals("resume", host.unityMessages().last())
    }

    @Test
    fun showPausesUnityAndLoadsTheUrlWithItsParams() {
        val web = show(TocaWebViewProperties(url, nativeCloseButton = true, appendHomeButtonParam = true))!!

        assertEquals("pause", host.unityMessages().last())
        // The URL has no query, so both params follow a single '?' and are joined by '&'.
        assertEquals("$url?showHomeButton=true&lang=en-US", shadowOf(web).lastLoadedUrl)
        activity.findViewById<View>(R.id.tocawebview_close)!!.performClick()
        assertClosed(1)
    }

    @Test
    fun offlinePrecheckToastsAndTellsUnity() {
        // Without this permission the precheck finds the device offline, so no WebView is added,
        // yet the disappear callback still reaches Unity.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)

        assertNull(show())
        assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        assertEquals("UnitySendMessage TocaGrowTool.OnGone: ok", host.unityMessages().last())
    }

    @Test
    fun eachWayOfClosingRemovesTheOverlayAndResumesUnity() {
        show()
        activity.onBackPressed()
        assertClosed(1)
        assertNull(activity.backButtonListener)

        show()!!.let { (shadowOf(it).getJavascriptInterface("TocaGrowTool") as WebViewJavascriptInterface).close() }
        assertClosed(2)

        val web = show()!!
        val client = shadowOf(web).webViewClient
        val loaded = shadowOf(web).lastLoadedUrl
        // An error for a URL other than the loaded page leaves the overlay open; only the same
        // error for lastLoadedUrl shows the toast and closes it.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/image.png")
        assertNotNull(activity.findViewById(R.id.tocawebview_webview))
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", loaded)
        assertEquals(activity.getString(R.string.web_cant_load_url), ShadowToast.getTextOfLatestToast())
        assertClosed(3)

        // With forwardNonHttpLinks set, a non-http link is sent to Unity as OnWebViewCustomLink
        // and also closes the overlay.
        show()!!.let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, "game://garden") }
        assertTrue("UnitySendMessage TocaGrowTool.OnWebViewCustomLink: game://garden" in host.unityMessages())
        assertClosed(4)

        show()
        // Tearing down the activity closes the open overlay and gives the fifth listener call; the
        // resume message is not checked here.
        controller.pause().stop().destroy()
        assertEquals(5, closed)
    }
}
