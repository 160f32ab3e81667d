package com.renratia.licensing

import com.google.android.vending.expansion.downloader.DownloaderService

/** The app's APK expansion download service. No licence key is shipped. */
class RenraTiaDownloaderService : DownloaderService()
