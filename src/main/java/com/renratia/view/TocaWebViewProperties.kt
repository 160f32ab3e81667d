package com.renratia.view

/** What the game asks of a TocaWebView. */
data class TocaWebViewProperties(
    @JvmField var url: String = "",
    /** Checks the connection before showing. */
    @JvmField var precheckServer: Boolean = false,
    @JvmField var nativeCloseButton: Boolean = false,
    @JvmField var appendHomeButtonParam: Boolean = false,
    /** Sends non-http links to Unity as OnWebViewCustomLink. */
    @JvmField var forwardNonHttpLinks: Boolean = false,
    /** Unity method told when a precheck fails. */
    @JvmField var callbackDidDisappear: String = ""
)
