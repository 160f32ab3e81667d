/*
 * Supplies the camera bridge's shared parts: its coroutine scope, the status enums, the callbacks
 * sent to Unity and the repository that saves photos. A callback becomes a UnitySendMessage to the
 * TocaCamera game object. The method is On plus the callback's class name, and the argument is
 * JSON of the status name and message. Saving writes the PNG synchronously and leaves the final
 * report to TocaMediaScanner, which gets sendCameraCallback as its callback.
 */
package com.renratia.tocacamera

import android.app.Activity
import android.os.Environment
import com.renratia.Logging
import com.renratia.utils.UnityMessenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/** The camera bridge's own scope: one failed job does not cancel the others. */
class TocaCameraCoroutineScope : CoroutineScope {
    /**
     * No dispatcher is given, so coroutines launched here without one run on Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob()
}

enum class LoadStatus { Success, Failed, Cancelled }

enum class SaveStatus { Success, Failed }

/** What the bridge reports to the game: the class name gives the Unity method, the rest its JSON. */
sealed class CameraCallback(val status: Enum<*>, val message: String)

class LoadCallback(status: LoadStatus, message: String) : CameraCallback(status, message)

class PreparedCallback(status: LoadStatus, message: String) : CameraCallback(status, message)

class SaveCallback(status: SaveStatus, message: String) : CameraCallback(status, message)

private const val CAMERA_GAME_OBJECT = "TocaCamera"

/** Sends e.g. TocaCamera.OnSaveCallback {"status":"Success","message":"content://..."} to Unity. */
fun sendCameraCallback(callback: CameraCallback) {
    // status.name is the enum constant's name, e.g. Failed.
    val json = JSONObject().put("status", callback.status.name).put("message", callback.message)
    // PreparedCallback becomes OnPreparedCallback; renaming a callback class changes the Unity
    // method it reaches.
    UnityMessenger.sendMessage(CAMERA_GAME_OBJECT, "On" + callback.javaClass.simpleName, json.toString())
}

fun cameraLogDebug(tag: String, message: String) {
    Logging.log(tag, message)
}

fun cameraLogException(tag: String, message: String, e: Throwable) {
    Logging.logErrorWithException(tag, message, e)
}

/**
 * A single top-level instance, created when this file's class is first loaded.
 */
val mediaRepository = MediaRepository()

class MediaRepository {

    /**
     * Writes the PNG as a new file in the album's folder under the public Pictures directory and
     * has it scanned; the scanner's SaveCallback, or Failed when the file can't be written, goes to
     * Unity.
     */
    fun saveImageToCameraRoll(context: Activity, pngData: ByteArray, albumName: String) {
        try {
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName)
            // The result of mkdirs is not checked; a folder that can't be made shows up as an
            // IOException from writeBytes below.
            album.mkdirs()
            // Named by local time down to the millisecond; Locale.US keeps the digits ASCII.
            val file = File(album, SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date()) + ".png")
            file.writeBytes(pngData)
            cameraLogDebug(TAG, "Saved image to ${file.absolutePath}, will scan it")
            // Construction starts the scan. Success or Failed comes later from the scanner, so
            // this method itself reports only write failures.
            TocaMediaScanner(context, file, callback = ::sendCameraCallback)
        } catch (e: IOException) {
            // Only IOException is caught here; any other exception reaches the caller and no
            // callback is sent.
            cameraLogException(TAG, "Exception while saving image", e)
            sendCameraCallback(SaveCallback(SaveStatus.Failed, "Exception: ${e.message}"))
        }
    }

    companion object {
        private val TAG: String = MediaRepository::class.java.simpleName
    }
}
