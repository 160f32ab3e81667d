/*
 * Reads a string resource by its name; an unknown name resolves to id 0, for which getString
 * throws Resources.NotFoundException.
 */
package com.renratia.utils

import android.content.Context

object ResourceUtil {

    /** The string resource of that name in the app's package. */
    fun getResourceString(context: Context, name: String): String =
        context.getString(context.resources.getIdentifier(name, "string", context.packageName))
}
