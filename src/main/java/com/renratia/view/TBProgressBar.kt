/*
 * Fixes the bar's maximum at 100, so callers set progress directly as a percentage, e.g. 25 for a
 * quarter done.
 */
package com.renratia.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** A horizontal progress bar from 0 to 100. */
class TBProgressBar(context: Context, attrs: AttributeSet?) :
        ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    init {
        max = 100
    }
}
