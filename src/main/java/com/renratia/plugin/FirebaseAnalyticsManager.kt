/*
 * Turns on Firebase Analytics collection for the activity's application, then logs that under the
 * object's simple class name, the tag AnalyticsFragmentTest looks for.
 */
package com.renratia.plugin

import android.app.Activity
import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging

object FirebaseAnalyticsManager {
    private val TAG: String = FirebaseAnalyticsManager::class.java.simpleName

    /** Starts Firebase Analytics for the app; collection is on. */
    fun initializeFirebaseAnalytics(activity: Activity) {
        FirebaseAnalytics.getInstance(activity.application).setAnalyticsCollectionEnabled(true)
        Logging.log(TAG, "Firebase Analytics started")
    }
}
