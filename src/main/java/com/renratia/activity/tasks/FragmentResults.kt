/*
 * Declares the two results a startup step can report and the callback through which its activity
 * receives them.
 */
package com.renratia.activity.tasks

/** What a startup step reports to its activity when it is done. */
sealed class FragmentResult

class ExpansionComplete : FragmentResult()

class LicenseComplete : FragmentResult()

interface OnFragmentResultListener {
    fun onFragmentComplete(result: FragmentResult)
}
