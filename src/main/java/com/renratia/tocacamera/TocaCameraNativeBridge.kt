/*
 * Lets a caller pick an image from the device's content picker and copy it into the app cache,
 * shrinking large images on the way. openPhotoLibrary subscribes this object to the default
 * EventBus and starts the picker. onActivityResult then takes the picker's result event,
 * unsubscribes, and reports either the chosen URI string or a cancel/failure status through
 * sendCameraCallback. The caller passes that URI string to copyAndScaleImage, which writes a
 * time-named PNG into cacheDir and reports its path. Saving to the camera roll is handed to
 * mediaRepository on an IO coroutine, and one shared instance is kept in the companion object.
 */
package com.renratia.tocacamera

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import com.renratia.events.Events
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class TocaCameraNativeBridge {

    private var shouldConnectToEventBus = false
    private val coroutineScope = TocaCameraCoroutineScope()
    private var currentUri : Uri? = null

    /**
     * Returns at once because the save runs on the IO dispatcher inside coroutineScope, so any
     * outcome has to come from mediaRepository rather than from this method.
     */
    fun saveImageToCameraRoll(context: Activity, pngData: ByteArray, albumName: String) {
        coroutineScope.launch(Dispatchers.IO) {
            mediaRepository.saveImageToCameraRoll(context, pngData, albumName)
        }
    }

    fun onApplicationPause(paused: Boolean) {
        cameraLogDebug(TAG, "onApplicationPause($paused)")
    }

    fun openPhotoLibrary(ctx: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"

        // Guarded because EventBus throws if the same subscriber is registered twice, for example
        // when the picker is opened again before a result comes back.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The result reaches this object only as an Events.OnActivityResultEvent posted on the
        // default bus, and onActivityResult matches it by this request code.
        ctx.startActivityForResult(intent, ACTIVITY_REQUEST_CODE)
    }

    @Throws(IOException::class)
    fun copyAndScaleImage(context: Activity, uriString: String) {

        val originalUri = Uri.parse(uriString)
        // The name comes from the current time down to milliseconds, so each call writes a
        // separate cache file.
        val tmpFileName = SimpleDateFormat("yyyyMMdd_hhmmssSSS").format(Date()) + ".png"
        val localPath = File (context.cacheDir, tmpFileName)
        if (!localPath.exists()) {
            localPath.createNewFile()
        }

        val bitmapOptions = BitmapFactory.Options()
        // In this mode the first decode only fills outWidth and outHeight and allocates no pixels.
        bitmapOptions.inJustDecodeBounds = true
        var myFileOutputStream: FileOutputStream? = null
        var parcelFileDescriptor: ParcelFileDescriptor? = null
        try {
            myFileOutputStream = FileOutputStream(localPath)
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(originalUri, "r")
            // Read only the image dimensions into bitmapOptions
            if (parcelFileDescriptor != null) {
                BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.fileDescriptor, null, bitmapOptions)
            }
            val displayMetrics = DisplayMetrics()
            context.windowManager.defaultDisplay.getMetrics(displayMetrics)
            // The target is half the display in each dimension, so a 1080x2400 screen gives
            // 540x1200.
            val screenWidth = displayMetrics.widthPixels / 2
            val screenHeight = displayMetrics.heightPixels / 2

            // Pixel counts are compared, not the sides: 4000x3000 is 12,000,000 against 648,000,
            // so it is resampled. A smaller image is copied byte for byte and keeps its original
            // encoding.
            if (bitmapOptions.outWidth * bitmapOptions.outHeight > screenWidth * screenHeight) {
                // Image is bigger than half the screen, we need to resample it
                val inSampleSize = calculateInSampleSize(bitmapOptions, screenWidth, screenHeight)
                bitmapOptions.inJustDecodeBounds = false
                bitmapOptions.inSampleSize = inSampleSize
                cameraLogDebug(TAG, "Will resample and copy image: ${originalUri.path}. Previous size: ${bitmapOptions.outWidth}/${bitmapOptions.outHeight}, display size: ${screenWidth}/${screenHeight}. In Sample Size: $inSampleSize")

                val cameraRollBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor?.fileDescriptor, null, bitmapOptions)
                // The decoded bitmap is always re-encoded as PNG, whatever the source format was.
                cameraRollBitmap.compress(Bitmap.CompressFormat.PNG, 100, myFileOutputStream)
                myFileOutputStream.flush()
            } else {
                cameraLogDebug(TAG, "No need to resample, will only copy image: ${originalUri.path}")
                val inputStream = context.contentResolver.openInputStream(originalUri)
                inputStream.use { input ->
                    myFileOutputStream.use { output ->
                        input?.copyTo(output)
                    }
                }
            }

            cameraLogDebug(TAG, "Did save and rescale photo, will send callback with path: ${localPath.absolutePath}. File exists: ${localPath.exists()}")
            sendCameraCallback(LoadCallback(LoadStatus.Success, localPath.absolutePath))
        } catch (e: Exception) {
            cameraLogException(TAG, "Exception while copying image", e)
            sendCameraCallback(LoadCallback(LoadStatus.Failed, "Exception: ${e.message}"))
        } finally {
            myFileOutputStream?.close()
            parcelFileDescriptor?.close()
        }
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        cameraLogDebug(TAG,"OnActivityResultEvent received!")
        // Results with other request codes are ignored, and the subscription stays in place for
        // them.
        if (event.requestCode == ACTIVITY_REQUEST_CODE) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
            if (event.resultCode == Activity.RESULT_OK) {
                val selectedUriFromCameraRoll = event.data?.getData()
                if (selectedUriFromCameraRoll == null) {
                    sendCameraCallback(LoadCallback(LoadStatus.Failed, "Null URI returned from Camera Roll Activity"))
                } else {
                    val uriStr = selectedUriFromCameraRoll.toString()
                    // Success here carries only the URI string, and copying the file is left to a
                    // later copyAndScaleImage call.
                    sendCameraCallback(PreparedCallback(LoadStatus.Success, uriStr))
                }
            } else if (event.resultCode == Activity.RESULT_CANCELED) {
                sendCameraCallback(LoadCallback(LoadStatus.Cancelled, ""))
            } else {
                sendCameraCallback(LoadCallback(LoadStatus.Failed, "Unexpected result code (${event.resultCode} returned from Camera Roll Activity"))
            }
        }
    }

    /**
     * Doubles the factor while both halved sides, divided by it, still exceed the target, so the
     * result is a power of two. For 4000x3000 against 540x1200 the halves are 2000x1500. At 1 both
     * exceed the target, so the factor becomes 2. Then 750 is not above 1200, so it stops at 2 and
     * decodes 2000x1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            val halfWidth = options.outWidth / 2
            val halfHeight = options.outHeight / 2
            while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    companion object {

        private val TAG = TocaCameraNativeBridge::class.java.simpleName
        var testclient = false
        private const val ACTIVITY_REQUEST_CODE = 5412

        @Volatile
        private var sharedInstance: TocaCameraNativeBridge? = null
        @JvmStatic
        fun getInstance(app: Application): TocaCameraNativeBridge {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: TocaCameraNativeBridge().also { instance ->
                    sharedInstance = instance
                    // getIdentifier returns 0 when no such resource exists. Only whether the
                    // resource is present is checked, not its boolean value.
                    val testClientResourceId = app.resources.getIdentifier("testclient", "bool", app.packageName)


                    if (testClientResourceId != 0) {
                        cameraLogDebug(TAG,"this is not a test, test client resource: $testClientResourceId")
                        testclient = true
                    }
                }
            }
        }
    }
}
