/*
 * Checks how ExpansionFragment decides between showing the downloader and completing at once. The
 * host places no expansion file, so each test puts in, or leaves out, the file it needs. Progress
 * and state changes are fed to the fragment directly as IDownloaderClient callbacks.
 */
package com.renratia.activity.tasks

import android.graphics.Typeface
import android.os.Environment
import android.widget.TextView
import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.renratia.AndroidHost
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.view.TBProgressBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import com.google.android.vending.expansion.downloader.R as DownloaderR

@RunWith(RobolectricTestRunner::class)
class ExpansionFragmentTest {
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        host = AndroidHost(expansionFile = false)
    }

    @After
    fun tearDown() {
        // USES_APK_EXPANSION is a process-wide var; it is set back so other tests see the default.
        TocaConfiguration.USES_APK_EXPANSION = true
    }

    @Test
    fun missingFileShowsTheDownloaderAndTheServiceState() {
        // Without the file the downloader runs and, with no licence key shipped, reports the
        // unlicensed failure the text view shows.
        val activity = host.start().get()

        val text = activity.findViewById<TextView>(R.id.downloadingTextView)!!
        assertEquals(activity.getString(DownloaderR.string.state_failed_unlicensed), text.text)
        // The status text uses a font other than the default.
        assertNotEquals(Typeface.DEFAULT, text.typeface)
        // No Unity message, because startup stopped at this step.
        assertTrue(host.unityMessages().isEmpty())
    }

    @Test
    fun expansionOffCompletesAtOnce() {
        // With expansion off, the step completes without a file and without its views.
        TocaConfiguration.USES_APK_EXPANSION = false
        val activity = host.start().get()

        assertNull(activity.findViewById(R.id.downloadingTextView))
        assertEquals("resume", host.unityMessages().last())
    }

    @Test
    fun noDownloadRequiredCompletesTheStep() {
        // A main file under the name this build expects.
        File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia.tocanature/main.3409.com.renratia.tocanature.obb")
                .apply { parentFile!!.mkdirs(); writeText("obb") }
        // Read-only storage is enough once the file is already there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        host.start()

        assertEquals("resume", host.unityMessages().last())
    }

    @Test
    fun onlyTheMainFileOfThisVersionCodeCounts() {
        // A main file named for another version code does not satisfy the check.
        File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia.tocanature/main.3408.com.renratia.tocanature.obb")
                .apply { parentFile!!.mkdirs(); writeText("old") }
        val activity = host.start().get()

        assertNotNull(activity.findViewById(R.id.downloadingTextView))
        assertTrue(host.unityMessages().isEmpty())
    }

    @Test
    fun progressIsAPercentAndCompletedEndsTheStep() {
        val activity = host.start().get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as ExpansionFragment
        val bar = activity.findViewById<TBProgressBar>(R.id.downloadingProgress)!!

        // 3,000,000 of 12,000,000 is a quarter, shown as 25 on the 0..100 bar.
        fragment.onDownloadProgress(DownloadProgressInfo(12_000_000, 3_000_000))
        assertEquals(25, bar.progress)
        // Completed fills the bar and ends the step; the move to analytics is posted, hence the
        // idle.
        fragment.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED)
        assertEquals(100, bar.progress)
        host.idle()
        assertEquals("resume", host.unityMessages().last())
    }
}
