/*
 * Runs the whole app once for a person to watch, not to assert. AndroidHost starts the activity
 * through to Unity, then system properties choose which game scripts to play, and every message
 * Unity received is printed at the end.
 */
package com.renratia

import android.widget.TextView
import com.renratia.tocacamera.TocaCameraNativeBridge
import com.renratia.view.TocaWebView
import com.renratia.view.TocaWebViewProperties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The app's start (README): Android's part played by AndroidHost, then RenraTiaGameActivity
 * through its startup steps to the Unity player, with the app's log on stdout. Then the game's
 * scripts, played here: a web page (-Dweb.url) and a PNG saved to the camera roll (-Dpng).
 * -Dexpansion=absent leaves out the expansion file that Google Play delivers with the install.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        // Set before the host is built, so startup logging reaches stdout too.
        ShadowLog.stream = System.out
        // Any value other than absent, including no value, places the expansion file.
        val host = AndroidHost(System.getProperty("expansion") != "absent")
        val activity = host.start().get()

        // Shows the page with every option on, then presses back through the activity, which asks
        // its backButtonListener first. It then idles to run what that posted.
        System.getProperty("web.url")?.let { url ->
            TocaWebView().show(activity, TocaWebViewProperties(url, precheckServer = true, nativeCloseButton = true,
                    appendHomeButtonParam = true, forwardNonHttpLinks = true, callbackDidDisappear = "OnWebViewDidDisappear"), null)
            activity.onBackPressed()
            host.idle()
        }
        // Reads the whole PNG file into memory and saves it to an album named Album.
        System.getProperty("png")?.let { png ->
            TocaCameraNativeBridge.getInstance(activity.application)
                    .saveImageToCameraRoll(activity, File(png).readBytes(), "Album")
            // Saving finishes on other threads, so this waits for the scanner's callback.
            host.awaitUnityMessage("OnSaveCallback")
        }
        // Printed even if a wait timed out, so a missing callback shows as an absent line.
        println("== What reached Unity:")
        host.unityMessages().forEach { println("  $it") }
    }
}
