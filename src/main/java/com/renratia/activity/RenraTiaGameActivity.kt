/*
 * Drives startup as a chain of fragments in the content area. ExpansionFragment is added first;
 * its ExpansionComplete swaps in AnalyticsFragment, and LicenseComplete removes that fragment and
 * makes a UnityPlayer the whole content view. Results arrive through onFragmentComplete, which the
 * activity implements as OnFragmentResultListener. The activity stays on EventBus from onCreate to
 * onDestroy: it posts lifecycle changes and activity results for other components, and it pauses
 * or resumes the player on request. Until the player exists, lifecycle calls only post their
 * events.
 */
package com.renratia.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.renratia.Logging
import com.renratia.activity.tasks.AnalyticsFragment
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.events.Events
import com.renratia.utils.ScreenOrientationManager
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The activity Android starts: runs the startup steps (APK expansion, then analytics) as
 * fragments, then shows the Unity player.
 */
class RenraTiaGameActivity : FragmentActivity(), OnFragmentResultListener {

    /**
     * Returns true when it consumed the press; false leaves the press to the activity's default
     * handling.
     */
    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    companion object {
        private val TAG: String = RenraTiaGameActivity::class.java.simpleName

        /** Intent extra: true skips the analytics initialization. */
        const val ARGS_SKIP_INIT = "ARGS_SKIP_INIT"
    }

    /** Asked first on a back press, e.g. by an open web view. */
    var backButtonListener: BackButtonListener? = null

    /**
     * Set once by startUnity; every ?. call on it does nothing before LicenseComplete.
     */
    private var unityPlayer: UnityPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenOrientationManager.setScreenOrientation(this)
        // Paired with the unregister in onDestroy. Registering here means PauseUnityEvent and
        // ResumeUnityEvent are also heard during startup, while the player is still null.
        EventBus.getDefault().register(this)
        // The first startup step; its completion drives everything after it through
        // onFragmentComplete.
        supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ExpansionFragment.newInstance())
                .commit()
    }

    override fun onFragmentComplete(result: FragmentResult) {
        Logging.log(TAG, "onFragmentComplete: " + result.javaClass.simpleName)
        val fragments = supportFragmentManager
        when (result) {
            is ExpansionComplete -> fragments.beginTransaction()
                    .replace(android.R.id.content, AnalyticsFragment.newInstance())
                    .commit()
            is LicenseComplete -> {
                // Removing the finished step leaves no fragment in the content area, which
                // setContentView then fills with the player.
                fragments.findFragmentById(android.R.id.content)?.let { fragments.beginTransaction().remove(it).commit() }
                startUnity()
            }
        }
    }

    /**
     * The activity has already passed onResume when this runs, so that resume call found no
     * player. The explicit resume here is what starts the player, and requestFocus lets it take
     * key input.
     */
    private fun startUnity() {
        Logging.log(TAG, "Showing the Unity player")
        val player = UnityPlayer(this)
        unityPlayer = player
        setContentView(player)
        player.requestFocus()
        player.resume()
    }

    override fun onBackPressed() {
        // A null listener and a false answer both fall through to the default back handling.
        if (backButtonListener?.onBackButtonPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The player is paused before subscribers hear PAUSE.
        unityPlayer?.pause()
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.LifecycleEvent.PAUSE))
    }

    override fun onResume() {
        super.onResume()
        unityPlayer?.resume()
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.LifecycleEvent.RESUME))
    }

    override fun onDestroy() {
        // DESTROY is posted while the player still runs. The player quits only after
        // unregistering, so no PauseUnityEvent or ResumeUnityEvent can reach a quit player.
        EventBus.getDefault().post(Events.OnLifecycleEvent(Events.LifecycleEvent.DESTROY))
        EventBus.getDefault().unregister(this)
        unityPlayer?.quit()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to EventBus subscribers whatever its request code; the request
        // code lets each subscriber decide whether the result is theirs.
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    /**
     * EventBus calls this on the posting thread by default, so the player is paused before post
     * returns.
     */
    @Subscribe
    fun onPauseUnity(event: Events.PauseUnityEvent) {
        unityPlayer?.pause()
    }

    @Subscribe
    fun onResumeUnity(event: Events.ResumeUnityEvent) {
        unityPlayer?.resume()
    }
}
