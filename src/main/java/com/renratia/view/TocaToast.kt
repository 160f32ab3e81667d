/*
 * Shows toasts through a singleton whose getInstance returns the object itself, for Java callers
 * that expect an instance. NONE keeps the platform's toast, while FAIL gives it a custom view.
 */
package com.renratia.view

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import com.renratia.R

object TocaToast {

    enum class ToastIcon { NONE, FAIL }

    @JvmStatic
    fun getInstance(): TocaToast = this

    /** Shows an Android toast of that duration; FAIL puts its icon beside the text. */
    fun toastMessage(context: Context, text: String, icon: ToastIcon, duration: Int) {
        val toast = Toast.makeText(context, text, duration)
        if (icon == ToastIcon.FAIL) {
            // The custom view replaces the default toast layout, so the text, colours and icon are
            // all set here.
            @Suppress("DEPRECATION")
            toast.view = TextView(context).apply {
                this.text = text
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.DKGRAY)
                // Padding and icon gap are raw pixels, not dp.
                setPadding(24, 16, 24, 16)
                compoundDrawablePadding = 16
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.toast_fail, 0, 0, 0)
            }
        }
        toast.show()
    }
}
