/*
 * Builds a fresh Android environment per test and drives the app through it. The constructor must
 * run before start. It clears process-wide singletons, grants permissions, mounts storage and
 * creates the manifest's providers and the media provider. It also places the expansion file if
 * asked and routes binds to the downloader service. start launches the activity and runs the
 * downloader starts it queued. idle and awaitUnityMessage pump the main looper, and unityMessages
 * reads what Unity was sent from log lines tagged Unity.
 */
package com.renratia

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustTestOptions
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.firebase.FirebaseApp
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.licensing.RenraTiaDownloaderService
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Android's part, which Robolectric leaves to the host: the install's normal permissions, the
 * manifest's content providers at process start, the device's media provider and storage, the
 * expansion file Google Play delivers with the install, and running the services the app starts.
 */
class AndroidHost(expansionFile: Boolean) {
    /**
     * Robolectric supplies a new application for each test, so state kept on it does not carry
     * between tests.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Created once and reused for the bind below and for every start command in start.
     */
    private val downloader = Robolectric.buildService(RenraTiaDownloaderService::class.java).create()
    /**
     * Used to pick the downloader's own starts out of everything the app started.
     */
    private val component = ComponentName(app, RenraTiaDownloaderService::class.java)

    init {
        // A new process: no EventBus, Firebase or Adjust state is left from an earlier test.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        Adjust.setTestOptions(AdjustTestOptions().apply { teardown = true })
        // WRITE_EXTERNAL_STORAGE is not granted, so Remote Config stays off unless a test grants
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // GET_PROVIDERS fills info.providers, which is null when the manifest declares none; hence
        // orEmpty.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // Each manifest provider is created with its ProviderInfo, as Android does before the
        // application runs its own code.
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // The file goes under Android/obb/<package>/ with the main-file name Helpers builds from
        // the version code, main.<versionCode>.<package>.obb.
        if (expansionFile) {
            File(Environment.getExternalStorageDirectory(), "Android/obb/${app.packageName}/" +
                    Helpers.getExpansionAPKFileName(app, true, info.versionCode)).apply { parentFile!!.mkdirs(); writeText("obb") }
        }
        // A bind to the downloader's component gets the created service's real binder, so the
        // client's bindService reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(component), component, downloader.get().onBind(null))
    }

    /**
     * Starts the launcher activity as Android does, then runs the services it started (Robolectric
     * records binds among them too: a start carries its PendingIntent).
     */
    @Suppress("DEPRECATION")
    fun start(intent: Intent? = null): ActivityController<RenraTiaGameActivity> {
        // setup runs create through resume and visible; ExpansionFragment's transaction commits
        // during it.
        val controller = Robolectric.buildActivity(RenraTiaGameActivity::class.java, intent).setup()
        while (true) {
            // nextStartedService pops the queue, so the loop ends once every recorded start or
            // bind has been seen.
            val started = shadowOf(app).nextStartedService ?: break
            // Only downloader starts carrying the client's PendingIntent are run; binds and other
            // starts are dropped.
            if (started.component == component && started.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
                // Delivers the intent to the created service as its first start command, with
                // flags 0 and start id 1.
                downloader.withIntent(started).startCommand(0, 1)
            }
        }
        // Runs whatever main-looper work the activity and the service posted in the meantime.
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits up to ten seconds for work on other threads to send Unity a message that holds text. */
    fun awaitUnityMessage(text: String) {
        // Ten seconds on the uptime clock.
        val until = SystemClock.uptimeMillis() + 10_000
        // Polls every 20 ms and idles the main looper each time, since callbacks posted there
        // would otherwise never run. On timeout it returns quietly and the caller's asserts fail.
        while (unityMessages().none { text in it } && SystemClock.uptimeMillis() < until) {
            Thread.sleep(20)
            idle()
        }
    }

    /** What reached the Unity stand-in, one line each. */
    fun unityMessages(): List<String> = ShadowLog.getLogsForTag("Unity").map { it.msg }
}

/** The device's media provider (the host's): each scanned file gets a new content uri. */
class MediaProvider : ContentProvider() {
    /**
     * Pre-incremented, so the first call hands out .../media/1, the uri TocaCameraNativeBridgeTest
     * expects.
     */
    private var count = 0

    /**
     * Every call, whatever its method and arguments, answers with a new uri under EXTRA_STREAM.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + ++count))
    }

    override fun onCreate() = true
    /**
     * The other operations do nothing and report no rows or results.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
