/*
 * Stand-in for the Google Play licensing check (a licence server that can't be had here): it
 * always refuses, and nothing can make it allow.
 */
package com.google.android.vending.licensing

import android.content.Context
import android.util.Log

object LicenseChecker {

    /**
     * Real licensing replies asynchronously through a callback instead.
     */
    fun checkAccess(context: Context): Boolean {
        Log.i("LicenseChecker", "Licence server stand-in: access refused for " + context.packageName)
        return false
    }
}
