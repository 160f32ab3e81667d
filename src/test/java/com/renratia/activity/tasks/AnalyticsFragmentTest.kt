/*
 * Checks which SDKs the analytics step starts under each TocaConfiguration value, permission and
 * intent extra, reading the evidence from log lines and Crashlytics preferences. The host holds
 * the expansion file, so startup reaches this step, and each start should still end with Unity
 * resumed.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.Intent
import com.renratia.AndroidHost
import com.renratia.TocaConfiguration
import com.renratia.activity.RenraTiaGameActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsFragmentTest {
    private lateinit var host: AndroidHost

    /**
     * True when any line logged under the tag contains the text.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Before
    fun setUp() {
        host = AndroidHost(expansionFile = true)
    }

    @After
    fun tearDown() {
        // TocaConfiguration is one object for the whole run, so values a test changes are set back
        // here.
        TocaConfiguration.ADJUST_TOKEN = "a1b2c3d4e5f6"
        TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT = true
    }

    @Test
    fun startsCrashlyticsFirebaseAnalyticsAndAdjustThenCompletes() {
        host.start()

        // The Crashlytics collection flag lives in these preferences; false is the default when it
        // was never written.
        val crashlytics = host.app.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
        assertTrue(crashlytics.getBoolean("firebase_crashlytics_collection_enabled", false))
        assertTrue(logged("FirebaseAnalyticsManager", "Firebase Analytics started"))
        assertTrue(logged("Adjust", "Adjust is running in Production mode"))
        // The host grants no WRITE_EXTERNAL_STORAGE, so the step logs this and skips Remote
        // Config.
        assertTrue(logged("AnalyticsFragment", "Missing required permission to launch RemoteConfig"))
        assertFalse(logged("RemoteConfigManager", "Fetching Remote Config"))
        // The step still completed and the player started.
        assertEquals("resume", host.unityMessages().last())
    }

    @Test
    fun adjustFollowsItsSettings() {
        TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT = false
        host.start()
        assertTrue(logged("Adjust", "Adjust is running in Sandbox mode"))

        // Cleared so the second start's checks see only its own lines; that start runs a second
        // activity on the same host.
        ShadowLog.clear()
        // An empty token skips Adjust initialisation entirely.
        TocaConfiguration.ADJUST_TOKEN = ""
        host.start()
        assertFalse(logged("AnalyticsFragment", "initAdjust()"))
        assertEquals("resume", host.unityMessages().last())
    }

    @Test
    fun remoteConfigStartsWhenExternalStorageMayBeWritten() {
        // With this permission the step starts Remote Config.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        host.start()

        assertTrue(logged("RemoteConfigManager", "Fetching Remote Config"))
        assertEquals("resume", host.unityMessages().last())
    }

    @Test
    fun skipInitLeavesAnalyticsOut() {
        // The extra skips initAnalytics, but Adjust is still set up.
        host.start(Intent(host.app, RenraTiaGameActivity::class.java).putExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, true))

        assertFalse(logged("AnalyticsFragment", "initAnalytics"))
        assertTrue(logged("AnalyticsFragment", "initAdjust()"))
    }
}
