/*
 * Stand-in for the Unity engine's player (a host program, not rebuilt here): the View that the
 * activity shows. pause, resume and quit only log, and UnitySendMessage logs each message sent to
 * the game (tag "Unity"), so that a run or a test can read what reached Unity.
 */
package com.unity3d.player

import android.content.Context
import android.util.Log
import android.widget.FrameLayout

class UnityPlayer(context: Context) : FrameLayout(context) {

    fun pause() {
        Log.i(TAG, "pause")
    }

    fun resume() {
        Log.i(TAG, "resume")
    }

    fun quit() {
        Log.i(TAG, "quit")
    }

    companion object {
        private const val TAG = "Unity"

        @JvmStatic
        fun UnitySendMessage(gameObject: String, methodName: String, message: String) {
            Log.i(TAG, "UnitySendMessage $gameObject.$methodName: $message")
        }
    }
}
