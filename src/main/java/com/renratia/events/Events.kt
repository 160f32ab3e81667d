/*
 * Declares the EventBus payloads; EventBus picks subscribers by event class, so each kind of
 * message is its own type.
 */
package com.renratia.events

import android.content.Intent

/** What is posted on EventBus between the activity, the Unity player and the plugins. */
object Events {
    class PauseUnityEvent

    class ResumeUnityEvent

    class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    enum class LifecycleEvent { PAUSE, RESUME, DESTROY }

    class OnLifecycleEvent(val event: LifecycleEvent)
}
