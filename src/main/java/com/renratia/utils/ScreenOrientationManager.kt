/*
 * Reads the string resource "screenorientation", turns it into a ScreenOrientation constant and,
 * in two of the methods, sets it as the activity's requestedOrientation. There is no shared state:
 * every method reads and parses the resource again on each call. The text is trimmed and
 * upper-cased before the constant lookup, so any other spelling makes valueOf throw
 * IllegalArgumentException before anything is set.
 */
package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo

object ScreenOrientationManager {
    private val TAG = ScreenOrientationManager::class.java.simpleName

    /**
     * Each constant's value holds the matching ActivityInfo orientation int, and its name must
     * match the resource text after parsing, e.g. " sensor_portrait " becomes SENSOR_PORTRAIT.
     */
    enum class ScreenOrientation(val value: Int) {
        SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
        SENSOR_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
        SENSOR_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
        PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    fun getPreferredScreenOrientation(activity: Activity): ScreenOrientation {
        // Returns the parsed constant without touching the activity; a text such as "landscape"
        // names no constant and throws.
        return ScreenOrientation.valueOf(ResourceUtil.getResourceString(activity, "screenorientation").trim().toUpperCase())
    }

    fun setScreenOrientation(activity: Activity) {
        val screenOrientation = ScreenOrientation.valueOf(
            ResourceUtil.getResourceString(activity, "screenorientation")
                .trim()
                .toUpperCase()
        )
        // The when covers all four constants with no else, so a new constant needs a branch here
        // and in isValidOrientation.
        when (screenOrientation) {
            ScreenOrientation.SENSOR -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            ScreenOrientation.PORTRAIT -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.SENSOR_PORTRAIT -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            ScreenOrientation.SENSOR_LANDSCAPE -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    // Applies the configured orientation; the result is always false.
    fun isValidOrientation(activity: Activity): Boolean {
        // Parses the resource the same way as setScreenOrientation, so the same texts throw.
        when (ScreenOrientation.valueOf(
            ResourceUtil.getResourceString(activity, "screenorientation")
                .trim()
                .toUpperCase()
        )) {
            ScreenOrientation.SENSOR -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            ScreenOrientation.PORTRAIT -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            ScreenOrientation.SENSOR_PORTRAIT -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            ScreenOrientation.SENSOR_LANDSCAPE -> {
                activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        return false
    }
}
