/*
 * Checks the activity's startup and runtime wiring on an AndroidHost that holds the expansion
 * file, so both startup steps complete. The player's calls show up as Unity log lines such as
 * pause, resume and quit, and EventBus traffic is caught with EventRecorder.
 */
package com.renratia.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.renratia.AndroidHost
import com.renratia.events.Events
import com.renratia.utils.ScreenOrientationManager
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RenraTiaGameActivityTest {
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        // A new host per test gives fresh EventBus, Firebase and Adjust state.
        host = AndroidHost(expansionFile = true)
    }

    @Test
    fun startRunsBothStepsThenShowsAndResumesUnity() {
        // start has already idled, so both steps and startUnity ran before it returns.
        val activity = host.start().get()

        // Set in onCreate by ScreenOrientationManager, before any fragment runs.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val steps = ShadowLog.getLogsForTag("RenraTiaGameActivity").map { it.msg }
        // The log order proves the step order: expansion, then analytics, then the player.
        assertEquals(listOf("onFragmentComplete: ExpansionComplete", "onFragmentComplete: LicenseComplete",
                "Showing the Unity player"), steps)
        // startUnity's setContentView made the player the only content child.
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is UnityPlayer)
        // The player's explicit resume in startUnity is the last call Unity saw.
        assertEquals("resume", host.unityMessages().last())
        assertTrue(EventBus.getDefault().isRegistered(activity))
    }

    @Test
    fun backPressAsksTheListenerFirst() {
        val activity = host.start().get()
        var handled = true
        val asked = mutableListOf<Boolean>()
        // Records every answer it gives, so the test can tell it was asked on both presses.
        activity.backButtonListener = object : RenraTiaGameActivity.BackButtonListener {
            override fun onBackButtonPressed() = handled.also { asked += it }
        }

        // Consumed, so the activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        handled = false
        // Not consumed, so super.onBackPressed finishes the activity.
        activity.onBackPressed()
        assertEquals(listOf(true, false), asked)
        assertTrue(activity.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun lifecycleAndResultsArePostedAndUnityEventsReachThePlayer() {
        val controller = host.start()
        val activity = controller.get()
        val recorder = EventRecorder()
        // Registered after start, so the RESUME posted during startup is not recorded.
        EventBus.getDefault().register(recorder)

        // Yields PAUSE and RESUME events and the player's pause and resume.
        controller.pause().resume()
        activity.startActivityForResult(Intent(Intent.ACTION_VIEW), 7)
        // Delivers RESULT_OK, which is -1, to onActivityResult, which posts it as request 7 with
        // the data intent's action.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent("data"))
        // These reach the activity's subscribers and pause, then resume, the player.
        EventBus.getDefault().post(Events.PauseUnityEvent())
        EventBus.getDefault().post(Events.ResumeUnityEvent())
        // DESTROY is posted, then the player quits.
        controller.destroy()
        // Unregistered after destroy, so the DESTROY event is still recorded.
        EventBus.getDefault().unregister(recorder)

        assertEquals(listOf("PAUSE", "RESUME", "result 7 -1 data", "DESTROY"), recorder.events)
        // Pause and resume from the lifecycle, pause and resume from the events, then quit.
        assertEquals(listOf("pause", "resume", "pause", "resume", "quit"), host.unityMessages().takeLast(5))
        assertFalse(EventBus.getDefault().isRegistered(activity))
    }

    @Test
    fun screenOrientationCallsReadTheResource() {
        // A plain activity, built but not created, tests ScreenOrientationManager apart from
        // RenraTiaGameActivity.
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        assertEquals(ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE,
                ScreenOrientationManager.getPreferredScreenOrientation(activity))
        assertFalse(ScreenOrientationManager.isValidOrientation(activity))
        // After these calls the plain activity asks for sensor landscape, though no lifecycle ran.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }
}

/**
 * Collects events as strings in arrival order. Default POSTING delivery makes each post
 * synchronous, so the list is complete when the posts return.
 */
class EventRecorder {
    val events = mutableListOf<String>()

    @Subscribe
    fun onLifecycle(event: Events.OnLifecycleEvent) {
        events += event.event.name
    }

    @Subscribe
    fun onResult(event: Events.OnActivityResultEvent) {
        // Intent("data") sets the action data, so this line reads result 7 -1 data.
        events += "result ${event.requestCode} ${event.resultCode} ${event.data?.action}"
    }
}
