/*
 * Replacement for the Play APK expansion downloader library (not served by any registry here),
 * with only what the project calls. The client side starts and binds the app's DownloaderService
 * and turns the service's messages into IDownloaderClient calls. The service asks the licence
 * check before any download; that check's stand-in always refuses, so the service reports
 * STATE_FAILED_UNLICENSED and downloads nothing.
 */
package com.google.android.vending.expansion.downloader

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.google.android.vending.licensing.LicenseChecker
import java.io.File

private const val MSG_STATE_CHANGED = 1
private const val MSG_PROGRESS = 2
private const val MSG_CLIENT_UPDATED = 3

interface IDownloaderClient {
    fun onServiceConnected(m: Messenger)
    fun onDownloadStateChanged(newState: Int)
    fun onDownloadProgress(progress: DownloadProgressInfo)

    companion object {
        const val STATE_IDLE = 1
        const val STATE_FETCHING_URL = 2
        const val STATE_CONNECTING = 3
        const val STATE_DOWNLOADING = 4
        const val STATE_COMPLETED = 5
        const val STATE_PAUSED_BY_REQUEST = 6
        const val STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 7
        const val STATE_PAUSED_NEED_CELLULAR_PERMISSION = 8
        const val STATE_PAUSED_ROAMING = 9
        const val STATE_PAUSED_SDCARD_UNAVAILABLE = 10
        const val STATE_FAILED_UNLICENSED = 11
        const val STATE_FAILED_FETCHING_URL = 12
        const val STATE_FAILED_CANCELED = 13
        const val STATE_FAILED = 14
    }
}

interface IStub {
    val messenger: Messenger
    fun connect(c: Context?)
    fun disconnect(c: Context?)
}

interface IDownloaderService {
    fun onClientUpdated(clientMessenger: Messenger)
}

class DownloadProgressInfo(val mOverallTotal: Long, val mOverallProgress: Long)

object Helpers {

    @JvmStatic
    fun getExpansionAPKFileName(c: Context, mainFile: Boolean, versionCode: Int): String =
        (if (mainFile) "main." else "patch.") + versionCode + "." + c.packageName + ".obb"

    internal fun expansionFile(c: Context, mainFile: Boolean, versionCode: Int) =
        File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.packageName + "/" +
                getExpansionAPKFileName(c, mainFile, versionCode))

    @JvmStatic
    fun getDownloaderStringResourceIDFromState(state: Int): Int = when (state) {
        IDownloaderClient.STATE_IDLE -> R.string.state_idle
        IDownloaderClient.STATE_FETCHING_URL -> R.string.state_fetching_url
        IDownloaderClient.STATE_CONNECTING -> R.string.state_connecting
        IDownloaderClient.STATE_DOWNLOADING -> R.string.state_downloading
        IDownloaderClient.STATE_COMPLETED -> R.string.state_completed
        IDownloaderClient.STATE_PAUSED_BY_REQUEST -> R.string.state_paused_by_request
        IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION,
        IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> R.string.state_paused_cellular
        IDownloaderClient.STATE_PAUSED_ROAMING -> R.string.state_paused_roaming
        IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> R.string.state_paused_sdcard_unavailable
        IDownloaderClient.STATE_FAILED_UNLICENSED -> R.string.state_failed_unlicensed
        IDownloaderClient.STATE_FAILED_FETCHING_URL -> R.string.state_failed_fetching_url
        IDownloaderClient.STATE_FAILED_CANCELED -> R.string.state_failed_cancelled
        IDownloaderClient.STATE_FAILED -> R.string.state_failed
        else -> R.string.state_unknown
    }
}

object DownloaderClientMarshaller {
    const val NO_DOWNLOAD_REQUIRED = 0
    const val DOWNLOAD_REQUIRED = 2
    const val EXTRA_PENDING_INTENT = "EPI"

    /** Starts the service unless the main expansion file of the app's versionCode is on storage. */
    @JvmStatic
    fun startDownloadServiceIfRequired(context: Context?, notificationClient: PendingIntent, serviceClass: Class<*>): Int {
        val c = context!!
        val versionCode = c.packageManager.getPackageInfo(c.packageName, 0).versionCode
        // The real library also consults its download database and expected file sizes and can
        // return LVL_CHECK_REQUIRED (1); this stub only tests that the main file exists and
        // returns 0 or 2.
        if (Helpers.expansionFile(c, true, versionCode).exists()) {
            return NO_DOWNLOAD_REQUIRED
        }
        c.startService(Intent(c, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient))
        return DOWNLOAD_REQUIRED
    }

    @JvmStatic
    fun CreateStub(client: IDownloaderClient, downloaderService: Class<*>): IStub = object : IStub, ServiceConnection {
        private var bound = false

        override val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
            when (msg.what) {
                MSG_STATE_CHANGED -> client.onDownloadStateChanged(msg.arg1)
                MSG_PROGRESS -> client.onDownloadProgress(
                        DownloadProgressInfo(msg.data.getLong("total"), msg.data.getLong("progress")))
            }
            true
        })

        override fun connect(c: Context?) {
            bound = c!!.bindService(Intent(c, downloaderService), this, Context.BIND_DEBUG_UNBIND)
        }

        override fun disconnect(c: Context?) {
            if (bound) c!!.unbindService(this)
            bound = false
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            client.onServiceConnected(Messenger(service))
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }
}

object DownloaderServiceMarshaller {

    @JvmStatic
    fun CreateProxy(msg: Messenger): IDownloaderService = object : IDownloaderService {
        override fun onClientUpdated(clientMessenger: Messenger) {
            msg.send(Message.obtain(null, MSG_CLIENT_UPDATED).apply { replyTo = clientMessenger })
        }
    }
}

/** Base of the app's download service: started by the client marshaller, bound by its stub. */
abstract class DownloaderService : Service() {
    private var state = IDownloaderClient.STATE_IDLE
    private var client: Messenger? = null

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == MSG_CLIENT_UPDATED) {
            client = msg.replyTo
            sendState()
        }
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The licence server decides whether the files may be fetched at all.
        if (!LicenseChecker.checkAccess(this)) {
            state = IDownloaderClient.STATE_FAILED_UNLICENSED
            sendState()
        }
        return START_NOT_STICKY
    }

    private fun sendState() {
        client?.send(Message.obtain(null, MSG_STATE_CHANGED, state, 0))
    }
}
