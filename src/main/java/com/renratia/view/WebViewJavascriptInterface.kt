/*
 * Passes a page's close() call to the listener, on the WebView's JavaScript bridge thread rather
 * than the main thread.
 */
package com.renratia.view

import android.webkit.JavascriptInterface

/** Lets the page close the web view: TocaGrowTool.close() in its scripts. */
class WebViewJavascriptInterface(private val listener: TocaWebView.OnJavascriptEventListener) {

    @JavascriptInterface
    fun close() {
        listener.onJavascriptCloseEvent()
    }
}
