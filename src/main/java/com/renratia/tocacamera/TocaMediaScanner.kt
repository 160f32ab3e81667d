/*
 * Asks the system media scanner to index one file and reports the outcome. Building the object
 * connects at once. The connected callback starts the scan, and onScanCompleted turns the result
 * into a SaveCallback and then disconnects.
 */
package com.renratia.tocacamera

import android.content.Context
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.MediaScannerConnectionClient
import android.net.Uri
import java.io.File

class TocaMediaScanner(context: Context, val file: File, val mimetype:String = "image/png", val callback: ((SaveCallback) -> Unit)?) : MediaScannerConnectionClient {

    companion object {
        private val TAG = TocaMediaScanner::class.java.simpleName
    }

    private val connection: MediaScannerConnection = MediaScannerConnection(context, this)

    init {
        connection.connect()
    }

    override fun onMediaScannerConnected() {
        cameraLogDebug(TAG,"onMediaScannerConnected() -> will scan file")
        connection.scanFile(file.absolutePath, mimetype)
    }

    override fun onScanCompleted(path: String?, uri: Uri?) {
        cameraLogDebug(TAG,"onScanCompleted($path, $uri)")

        // A null URI means the scanner did not index the file. On success the message is the
        // content URI string.
        val status = if (uri != null) SaveStatus.Success else SaveStatus.Failed

        callback?.invoke(
                SaveCallback(status,
                        when (status) {
                            SaveStatus.Success -> uri.toString()
                            else -> "Media not scanned properly"
                        }
                )
        )
        connection.disconnect()
    }
}
