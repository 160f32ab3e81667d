/*
 * Routes the app's debug and error output to android.util.Log, and exposes BuildConfig.DEBUG as a
 * static call for Java callers.
 */
package com.renratia

import android.util.Log
import com.renratia.tocanature.BuildConfig

object Logging {

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun logErrorWithException(tag: String, message: String, e: Throwable?) {
        Log.e(tag, message, e)
    }

    @JvmStatic
    fun isDebuggingEnabled(): Boolean = BuildConfig.DEBUG
}
