/*
 * Drives TocaCameraNativeBridge on a fully started activity: saving to the camera roll, picking
 * from the photo library, and copying or scaling an image. Each outcome is read back from the
 * UnitySendMessage log line for TocaCamera and parsed into method, status and message.
 */
package com.renratia.tocacamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import com.renratia.AndroidHost
import com.renratia.activity.RenraTiaGameActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Native graphics make Bitmap really encode and decode PNGs, so image sizes can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class TocaCameraNativeBridgeTest {
    private lateinit var host: AndroidHost
    private lateinit var activity: RenraTiaGameActivity
    private lateinit var bridge: TocaCameraNativeBridge

    @Before
    fun setUp() {
        host = AndroidHost(expansionFile = true)
        activity = host.start().get()
        // The bridge is obtained per application.
        bridge = TocaCameraNativeBridge.getInstance(activity.application)
    }

    /** The last camera callback that reached Unity: its method, status and message. */
    private fun lastCallback(): Triple<String, String, String> {
        // Lines read like UnitySendMessage TocaCamera.OnSaveCallback: {json}; last throws when no
        // such line has arrived.
        val line = host.unityMessages().last { it.startsWith("UnitySendMessage TocaCamera.") }
        val json = JSONObject(line.substringAfter(": "))
        // For that line this gives OnSaveCallback, then the status and message from the JSON.
        return Triple(line.substringAfter("TocaCamera.").substringBefore(":"), json.getString("status"), json.getString("message"))
    }

    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        // A blank bitmap of the given size; PNG is lossless, so the quality argument has no
        // effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun savedImageLandsInTheAlbumAndIsScanned() {
        val bytes = png(4, 4)
        bridge.saveImageToCameraRoll(activity, bytes, "Garden")
        // The scanner reports asynchronously, so the test waits for the callback.
        host.awaitUnityMessage("OnSaveCallback")

        // The first scan on a fresh host gets media/1 from MediaProvider.
        assertEquals(Triple("OnSaveCallback", "Success", "content://media/external/images/media/1"), lastCallback())
        val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Garden")
        // Exactly one file, with its bytes unchanged.
        assertArrayEquals(bytes, album.listFiles()!!.single().readBytes())
    }

    @Test
    fun pickerResultsReachUnity() {
        // One picker round per outcome: OK with a uri, OK without data, cancelled, and a custom
        // result code.
        val results = listOf(
                Activity.RESULT_OK to Intent().setData(Uri.parse("content://media/external/images/media/9")),
                Activity.RESULT_OK to null,
                Activity.RESULT_CANCELED to null,
                Activity.RESULT_FIRST_USER to null)
        val callbacks = results.map { (code, data) ->
            bridge.openPhotoLibrary(activity)
            val picker = shadowOf(activity).nextStartedActivity
            // The picker asks for any image through ACTION_GET_CONTENT.
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", picker.action to picker.type)
            shadowOf(activity).receiveResult(picker, code, data)
            lastCallback().let { it.first + " " + it.second }
        }

        // Only OK with data prepares the image. No data and unknown codes fail, and cancelling is
        // reported as Cancelled.
        assertEquals(listOf("OnPreparedCallback Success", "OnLoadCallback Failed", "OnLoadCallback Cancelled",
                "OnLoadCallback Failed"), callbacks)
        // The prepared message carries the picked uri unchanged.
        assertEquals("content://media/external/images/media/9", host.unityMessages().let {
            JSONObject(it.first { "OnPreparedCallback" in it }.substringAfter(": ")).getString("message") })
    }

    @Test
    fun copiesSmallImagesAndResamplesLargeOnes() {
        // The 10x10 image is copied as is; the 400x600 one comes back at 200x300.
        val sizes = listOf(10 to 10, 400 to 600).map { (width, height) ->
            val original = File(activity.cacheDir, "original.png").apply { writeBytes(png(width, height)) }
            bridge.copyAndScaleImage(activity, Uri.fromFile(original).toString())
            val (method, status, path) = lastCallback()
            assertEquals("OnLoadCallback Success", "$method $status")
            // The success message is a file path that decodes to the copy.
            BitmapFactory.decodeFile(path).let { it.width to it.height }
        }
        assertEquals(listOf(10 to 10, 200 to 300), sizes)

        // A source that does not exist is reported as a load failure.
        bridge.copyAndScaleImage(activity, Uri.fromFile(File(activity.cacheDir, "missing.png")).toString())
        assertEquals("OnLoadCallback Failed", lastCallback().let { it.first + " " + it.second })
    }
}
