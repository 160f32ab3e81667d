/*
 * Makes sure the app's APK expansion file is on external storage before the host continues,
 * downloading it through the expansion downloader library when needed. onActivityCreated decides:
 * when expansions are unused or the main file for the current version code already exists it
 * completes at once; otherwise it asks the downloader service to start and, if a download is
 * needed, creates a client stub and waits. The stub is connected in onResume and disconnected in
 * onPause, onServiceConnected registers its messenger with the service, and the service then
 * drives onDownloadStateChanged and onDownloadProgress, which update the text and bar and complete
 * on STATE_COMPLETED. Completion reaches the host through OnFragmentResultListener as
 * ExpansionComplete.
 */
package com.renratia.activity.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IStub
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.view.TBProgressBar
import java.io.File
import kotterknife.bindView

/**
 * A fragment to handle APK Expansions
 */
class ExpansionFragment : Fragment(), IDownloaderClient {

    companion object {
        val TAG: String = ExpansionFragment::class.java.simpleName

        fun newInstance(): ExpansionFragment {
            val fragment = ExpansionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private val TAG: String = ExpansionFragment::class.java.simpleName

    // UI elements
    private val downloadingTextView: TextView by bindView(R.id.downloadingTextView)

    private val downloadingProgress: TBProgressBar by bindView(R.id.downloadingProgress)

    /**
     * Non-null only after a download was found to be needed; its presence tells the lifecycle
     * methods and onServiceConnected whether there is a service to talk to.
     */
    private var mDownloaderClientStub: IStub? = null
    private var mListener: OnFragmentResultListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)

        // The font setup is wrapped so a missing or bad asset only logs, and the download goes
        // ahead with the default font.
        if (TocaConfiguration.USES_APK_EXPANSION && !expansionFileExists()) {
            try {
                val typeface = Typeface
                        .createFromAsset(activity!!.assets, "fonts/vag_rounded_bold.ttf")
                downloadingTextView.typeface = typeface
                // Subpixel and linear text flags are OR-ed into the existing paint flags, keeping
                // any flags already set.
                downloadingTextView.paint.flags = downloadingTextView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
                downloadingTextView.paint.isAntiAlias = true
            } catch (re: RuntimeException) {
                Logging.logErrorWithException(TAG, "Failed to load custom font", re)
            }

            try {
                val intent = activity!!.intent

                // Rebuilds an intent for this same activity class with the original action and
                // categories, so the downloader can reopen the app; CLEAR_TOP brings back the
                // existing instance rather than stacking another.
                val launchIntent = Intent(activity!!, activity!!.javaClass)
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                launchIntent.action = intent.action
                intent.categories?.forEach { launchIntent.addCategory(it) }

                val pendingIntent = PendingIntent.getActivity(activity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                // NO_DOWNLOAD_REQUIRED means the service found nothing to fetch; any other status
                // means a download is starting or already running.
                val status = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, RenraTiaDownloaderService::class.java)
                if (status != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, RenraTiaDownloaderService::class.java)
                    // Returns without completing: on this path completion only comes from
                    // STATE_COMPLETED in onDownloadStateChanged.
                    return
                }
                onComplete()
            } catch (e: PackageManager.NameNotFoundException) {
                Logging.logErrorWithException(TAG, "Name not found exception while launching intent for download", e)
            }
        } else {
            Logging.log(TAG, "ExpansionFragment should not check for expansion file, removing ExpansionFragment")
            onComplete()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.downloader, container, false)
    }

    override fun onResume() {
        Logging.log(TAG, "onResume()")
        // Connecting on each resume and disconnecting on each pause means updates arrive only
        // while the fragment is in the foreground; both calls do nothing when no download was
        // started.
        mDownloaderClientStub?.connect(activity)
        super.onResume()
    }

    override fun onPause() {
        Logging.log(TAG, "onPause()")
        mDownloaderClientStub?.disconnect(activity)
        super.onPause()
    }

    override fun onAttach(context: Context) {
        Logging.log(TAG, "onAttache()")
        super.onAttach(context)
        if (context !is OnFragmentResultListener) {
            throw RuntimeException(context.toString() + " must implement OnFragmentResultListener")
        } else {
            Logging.log(TAG, "Adding context as OnFragmentResultListener")
            mListener = context
        }
    }

    override fun onDetach() {
        Logging.log(TAG, "onDetach()")
        super.onDetach()
        mListener = null
    }

    private fun onComplete() {
        mListener?.onFragmentComplete(ExpansionComplete())
    }

    private val EXP_PATH = "/Android/obb/"
    private fun expansionFileExists(): Boolean {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // A detached fragment reports the file as missing.
            val activity = activity ?: return false
            val root = Environment.getExternalStorageDirectory()
            // A storage root R gives R/Android/obb/ followed by the package name, the directory
            // where the expansion file is expected.
            var expPath = root.toString() + EXP_PATH
            expPath += activity.packageName
            val dir = File(expPath)
            val fileName: String?
            try {
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // true selects the main expansion file rather than a patch, and its name includes
                // the installed versionCode, so a new version code looks for a new file.
                fileName = Helpers.getExpansionAPKFileName(
                        activity, true, info.versionCode)
                val current = File(dir, fileName)
                return current.exists()
            } catch (e: Exception) {
                Logging.logErrorWithException(TAG, "Exception while looking for expansion file", e)
            }
        }
        return false
    }

    override fun onServiceConnected(m: Messenger) {
        Logging.log(TAG, "onServiceConnected")
        if (mDownloaderClientStub != null) {
            val remoteService = DownloaderServiceMarshaller.CreateProxy(m)
            // Hands the stub's messenger to the service proxy so the service knows where to send
            // state and progress updates.
            remoteService.onClientUpdated(mDownloaderClientStub!!.messenger)
        }
    }

    override fun onDownloadStateChanged(newState: Int) {
        Logging.log(TAG, "onDownloadStateChanged(" + newState + ")")
        if (activity != null) {
            // The text is set only while attached, since the bound view needs the fragment's view;
            // the library maps the state code to a string resource.
            downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState))
        }
        when (newState) {
            IDownloaderClient.STATE_IDLE -> Logging.log(TAG, "STATE_IDLE")
            IDownloaderClient.STATE_FETCHING_URL -> Logging.log(TAG, "STATE_FETCHING_URL")
            IDownloaderClient.STATE_CONNECTING -> Logging.log(TAG, "STATE_CONNECTING")
            IDownloaderClient.STATE_DOWNLOADING -> Logging.log(TAG, "STATE_DOWNLOADING")

            IDownloaderClient.STATE_FAILED_CANCELED -> Logging.log(TAG, "STATE_FAILED_CANCELED")
            IDownloaderClient.STATE_FAILED -> Logging.log(TAG, "STATE_FAILED")
            IDownloaderClient.STATE_FAILED_FETCHING_URL -> Logging.log(TAG, "STATE_FAILED_FETCHING_URL")
            IDownloaderClient.STATE_FAILED_UNLICENSED -> Logging.log(TAG, "STATE_FAILED_UNLICENSED")

            IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> Logging.log(TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION")
            IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> Logging.log(TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION")
            IDownloaderClient.STATE_PAUSED_BY_REQUEST -> Logging.log(TAG, "STATE_PAUSED_BY_REQUEST")
            IDownloaderClient.STATE_PAUSED_ROAMING -> Logging.log(TAG, "STATE_PAUSED_ROAMING")
            IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> Logging.log(TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE")
            // Only this state completes the fragment; failed and paused states are only logged and
            // leave the host waiting.
            IDownloaderClient.STATE_COMPLETED -> {
                Logging.log(TAG, "STATE_COMPLETED")
                downloadingProgress.setProgress(100)
                onComplete()
            }
        }
    }

    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        // Overall bytes over the total give a fraction, e.g. 250 of 1000 gives 0.25 and a bar
        // value of 25; a zero total gives a non-finite ratio instead of a percentage.
        val f = progress.mOverallProgress.toFloat() / progress.mOverallTotal
        downloadingProgress.setProgress((f * 100f).toInt())
    }
}
