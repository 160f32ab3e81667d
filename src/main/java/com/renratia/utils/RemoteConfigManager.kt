/*
 * Keeps one instance per process, built lazily under a lock on the companion. initConfig
 * initialises FirebaseApp from the application's resources and starts an asynchronous fetch and
 * activate whose result is only logged; nothing here reads the values.
 */
package com.renratia.utils

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.renratia.Logging

/** One for the app: fetches and activates Firebase Remote Config. */
class RemoteConfigManager private constructor(private val application: Application) {

    /** Fetches and activates the values; the outcome is only logged. */
    fun initConfig() {
        // initializeApp returns null when the resources hold no Firebase options, so this early
        // return covers builds without that configuration.
        val app = FirebaseApp.initializeApp(application)
                ?: return Logging.log(TAG, "No Firebase options: Remote Config not started")
        Logging.log(TAG, "Fetching Remote Config")
        FirebaseRemoteConfig.getInstance(app).fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // task.result tells whether activating changed the values in use.
                Logging.log(TAG, "Remote Config fetched and activated: " + task.result)
            } else {
                Logging.logErrorWithException(TAG, "Remote Config fetch failed", task.exception)
            }
        }
    }

    companion object {
        private val TAG: String = RemoteConfigManager::class.java.simpleName

        /**
         * Volatile lets the unlocked first read see an instance published by another thread.
         */
        @Volatile
        private var instance: RemoteConfigManager? = null

        /**
         * The application from the first call is kept; later arguments are ignored.
         */
        fun getInstance(application: Application): RemoteConfigManager =
            instance ?: synchronized(this) {
                instance ?: RemoteConfigManager(application).also { instance = it }
            }
    }
}
