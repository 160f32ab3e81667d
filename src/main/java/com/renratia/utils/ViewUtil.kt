/*
 * Returns the activity's content frame, or null if findViewById finds no view with that id.
 */
package com.renratia.utils

import android.app.Activity
import android.view.ViewGroup

object ViewUtil {

    /** The activity's content view, under which overlays are added. */
    @JvmStatic
    fun getRootContainer(activity: Activity): ViewGroup? = activity.findViewById(android.R.id.content)
}
