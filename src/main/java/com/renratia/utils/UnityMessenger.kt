/*
 * Delivers a string to a method on a named Unity game object through UnityPlayer.
 */
package com.renratia.utils

import com.unity3d.player.UnityPlayer

object UnityMessenger {

    @JvmStatic
    fun sendMessage(gameObject: String, method: String, message: String) {
        UnityPlayer.UnitySendMessage(gameObject, method, message)
    }
}
