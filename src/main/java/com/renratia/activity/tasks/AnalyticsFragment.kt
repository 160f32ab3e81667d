/*
 * Starts the app's analytics and tracking services once the host activity exists, then reports
 * completion to the host. onActivityCreated runs the steps in a fixed order: Firebase Crashlytics
 * and Analytics unless the launching intent asks to skip them, Adjust when a token is configured,
 * and remote config when it is enabled and storage write permission is held. Every step runs
 * synchronously, and onComplete is called at the end whatever was skipped, so the host moves on
 * right away. The host activity must implement OnFragmentResultListener, which onAttach stores and
 * onDetach clears.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.utils.RemoteConfigManager

/**
 * A fragment to handle Analytics, such as
 * Firebase and Adjust implementation
 */
class AnalyticsFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onComplete reports nothing.
     */
    private var mListener: OnFragmentResultListener? = null

    companion object {
        private val TAG: String = AnalyticsFragment::class.java.simpleName

        /**
         * Attaches an empty arguments bundle; the fragment reads no arguments.
         */
        fun newInstance(): AnalyticsFragment {
            val fragment = AnalyticsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logging.log(TAG, "Initializing Analytics!")

        val intent = activity?.intent
        // A missing intent counts as not skipping, so analytics start; only an explicit true
        // ARGS_SKIP_INIT extra skips them, and the Adjust and remote config checks below ignore
        // this flag.
        if (intent == null || !intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)) {
            initAnalytics()
        }

        // If Adjust is enabled, initialize it
        if (TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            initAdjust()
        }

        // If Remote Config is enabled, initialize it
        if (TocaConfiguration.REMOTE_CONFIG_ENABLED) {
            // activity!! throws if the fragment is detached here; without the permission remote
            // config is only logged as skipped, and completion still follows.
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initRemoteConfig()
            } else {
                Logging.log(TAG, "Missing required permission to launch RemoteConfig")
            }
        }
        // Reached unless a step above throws, so the host is told this step is done even when
        // every service was skipped.
        onComplete()
    }

    private fun initRemoteConfig() {
        Logging.log(TAG, "initRemoteConfig()")
        if (activity != null) {
            val application = activity!!.application
            RemoteConfigManager.getInstance(application).initConfig()
        }
    }

    private fun initAnalytics() {
        Logging.log(TAG, "initAnalytics")

        Logging.log(TAG, "Will Init Firebase Crashlytics with Enabled State: " + TocaConfiguration.ENABLE_CRASHLYTICS)
        // Firebase Crashes
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(TocaConfiguration.ENABLE_CRASHLYTICS)

        // Firebase Analytics
        if (activity != null) {
            // getIdentifier returns 0 when no string resource of that name is packaged, which is
            // how a build without that key skips Firebase Analytics.
            val resourceId = resources.getIdentifier("google_api_key", "string", activity!!.packageName)
            if (resourceId != 0) {
                Logging.log(TAG, "will init firebase analytics")
                FirebaseAnalyticsManager.initializeFirebaseAnalytics(activity!!)
            } else {
                Logging.log(TAG, "Failed to initialize FirebaseAnalyticsManager: google_api_key is not exist")
            }
        }
    }

    /**
     * Initializes Adjust; tracking callbacks are logged when debugging is enabled
     */
    private fun initAdjust() {
        Logging.log(TAG, "initAdjust()")

        // The environment comes from the config flag, e.g. a false ADJUST_PRODUCTION_ENVIRONMENT
        // sends tracking to the sandbox.
        val config = AdjustConfig(activity, TocaConfiguration.ADJUST_TOKEN, if (TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT) AdjustConfig.ENVIRONMENT_PRODUCTION else AdjustConfig.ENVIRONMENT_SANDBOX)

        // Verbose logging and the four callbacks are set only when debugging is enabled; the
        // callbacks only log and do not change tracking.
        if (Logging.isDebuggingEnabled()) {
            config.setLogLevel(LogLevel.VERBOSE)

            config.setOnEventTrackingFailedListener { adjustEventFailure -> Logging.log(TAG, "Adjust EventTracking failed: AdID: " + adjustEventFailure.adid + ", Token: " + adjustEventFailure.eventToken + ", Message: " + adjustEventFailure.message + ", Will retry: " + adjustEventFailure.willRetry + ", JSON response: " + adjustEventFailure.jsonResponse) }

            config.setOnEventTrackingSucceededListener { adjustEventSuccess -> Logging.log(TAG, "Adjust EventTracking Succeeded: " + adjustEventSuccess + ".") }

            config.setOnSessionTrackingFailedListener { adjustSessionFailure -> Logging.log(TAG, "Adjust SessionTracking Failed: " + adjustSessionFailure) }

            config.setOnSessionTrackingSucceededListener { adjustSessionSuccess -> Logging.log(TAG, "Adjust SessionTracking Succeeded: " + adjustSessionSuccess) }

        }

        // Starts Adjust with the finished config, so every setter above must run before this call.
        Adjust.onCreate(config)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host cannot receive the result that onComplete sends.
        if (context !is OnFragmentResultListener) {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        } else {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun onComplete() {
        mListener?.onFragmentComplete(LicenseComplete())
    }
}
