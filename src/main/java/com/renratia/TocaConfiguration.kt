/*
 * Holds the startup switches that the analytics and expansion steps read. Adjust production mode
 * and Crashlytics follow the build and are on only when it is not a debug build.
 */
package com.renratia

import com.renratia.tocanature.BuildConfig

/** The app's settings; vars, so that a test can take the other branches. */
object TocaConfiguration {
    /** Placeholder app token (no real Adjust account); empty leaves Adjust off. */
    @JvmField var ADJUST_TOKEN = "a1b2c3d4e5f6"
    @JvmField var ADJUST_PRODUCTION_ENVIRONMENT = !BuildConfig.DEBUG
    @JvmField var ENABLE_CRASHLYTICS = !BuildConfig.DEBUG
    @JvmField var REMOTE_CONFIG_ENABLED = true
    @JvmField var USES_APK_EXPANSION = true
}
