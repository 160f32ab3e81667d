/*
 * Overlays a web page on the running game. show() can first check connectivity, then pauses Unity
 * through an EventBus event and, on the UI thread, builds the WebView container and loads the
 * configured URL with extra query parameters. It also wires the back button, an optional native
 * close button and a JavaScript close call exposed to the page. Every way out (close button, back
 * button, JavaScript close, a forwarded non-http link, a failed main-page load or the DESTROY
 * lifecycle event) ends in destroy(), which unregisters from EventBus, removes the views, notifies
 * the listener and posts a Unity resume event. destroy() depends on the context and views that
 * show() stores.
 */
package com.renratia.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows a web page in a WebView on top of the game and pauses Unity while it is open.
 */

public class TocaWebView implements RenraTiaGameActivity.BackButtonListener {
    private static final String TAG = TocaWebView.class.getSimpleName();
    /**
     * Set in show(). The UI-thread part of destroy() clears it, so later close paths skip removing
     * the views.
     */
    private Activity mContext;
    /**
     * Read by the WebViewClient callbacks long after show() returns, so it must stay set while the
     * page is open.
     */
    private TocaWebViewProperties mProps;

    private TocaWebViewListener listener;

    private ViewGroup mWebViewRootContainer;
    private View mSurfaceCurtain;
    private ImageButton mCloseButton;
    private WebView mWebView;

    /**
     * Set to true by destroy(). The shown code never resets it, so it stays true after the first
     * close.
     */
    private boolean finished = false;
    /**
     * Tracks the activity's PAUSE and RESUME lifecycle events. The shown code only writes it.
     */
    private boolean activityPaused = false;

    /**
     * Lets the JavaScript bridge report a close request back to this class without knowing about
     * destroy().
     */
    public interface OnJavascriptEventListener {
        public void onJavascriptCloseEvent();
    }

    /**
     * Used only when a precondition fails before anything is registered or paused, so there is
     * nothing to tear down. It shows a failure toast and sends Unity's disappear callback, so the
     * game side still learns the page is gone.
     */
    private void toastFailAndAbort(Activity context, String msg)
    {
        TocaToast.getInstance().toastMessage(context, msg, TocaToast.ToastIcon.FAIL, Toast.LENGTH_SHORT);
        UnityMessenger.sendMessage("TocaGrowTool", mProps.callbackDidDisappear, "ok");
    }

    public void show(final Activity context, final TocaWebViewProperties props, final ViewGroup root) {

        Logging.log(TAG, "TocaWebView.show with properties: " + props.toString());

        mContext = context;
        mProps = props;

        // set up preconditions
        if (mProps.precheckServer)
        {
            // A missing ACCESS_NETWORK_STATE permission also counts as having no connection here.
            if (!hasConnection(context))
            {
                toastFailAndAbort(context, context.getString(R.string.no_internet_connection));
                return;
            }

            if (!pingServer(props.url))
            {
                toastFailAndAbort(context, context.getString(R.string.web_cant_load_url));
                return;
            }
        }

        // Registering before the UI work lets a DESTROY lifecycle event close the page even while
        // it is still being built. destroy() undoes this.
        EventBus.getDefault().register(this);
        if ( context instanceof RenraTiaGameActivity) {
            ((RenraTiaGameActivity)context).setBackButtonListener(this);
        }

        // PAUSE UI
        pauseUnity();

        // View inflation and every WebView call must run on the UI thread, and show() may be
        // called from another thread, such as Unity's.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // inflate root container to hold surface curtain, close button and actual webview
                mWebViewRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.tocawebview_layout, root);

                mSurfaceCurtain = mWebViewRootContainer.findViewById(R.id.tocawebview_surface_curtain);

                // find close button
                mCloseButton = mWebViewRootContainer.findViewById(R.id.tocawebview_close);
                // When the native button is disabled, the page can close itself only through the
                // JavaScript bridge, the back button or a forwarded link.
                if (mProps.nativeCloseButton) {
                    mCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            destroy();
                        }
                    });
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }

                // enable remote webview debugging if possible
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Remote debugging is switched on only for debuggable builds. Release builds
                    // leave the global WebView setting untouched.
                    boolean debuggableFlag = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    if (debuggableFlag) {
                        Logging.log(TAG, "Setting Webview Debugging Enabled: true");
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }

                // setup webview itself
                mWebView = mWebViewRootContainer.findViewById(R.id.tocawebview_webview);
                // Passing true also clears the disk cache, so each time the page opens it is
                // fetched fresh instead of from an earlier session.
                mWebView.clearCache(true);
                mWebView.getSettings().setDatabaseEnabled(true);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setSupportMultipleWindows(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Logging.log(TAG, "Using mixed content compatibility mode for WebView");
                    mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    mWebView.getSettings().setAllowContentAccess(true);
                }
                // The page reaches this object as the JavaScript global TocaGrowTool. This is the
                // same name used as the Unity receiver in UnityMessenger calls. JavaScript bridge
                // calls arrive on a WebView background thread, which is why destroy() posts its
                // view work to the UI thread.
                mWebView.addJavascriptInterface(new WebViewJavascriptInterface(new OnJavascriptEventListener() {
                    @Override
                    public void onJavascriptCloseEvent() {
                        Logging.log(TAG, "onjavascriptCloseEvent()");
                        destroy();
                    }
                }), "TocaGrowTool");
                // The language parameter is always requested; showHomeButton only when the
                // properties ask for it. The same string is given to the client, so load errors
                // can be matched against it.
                final String homeUrlWithParams = appendParams(mProps.url, true, mProps.appendHomeButtonParam);
                mWebView.setWebViewClient(new TocaWebViewClient(homeUrlWithParams));
                mWebView.setWebChromeClient(new WebChromeClient());

                ViewUtil.getRootContainer(mContext).addView(mWebViewRootContainer);

                Logging.log(TAG, "WebView loading url: " + homeUrlWithParams);
                mWebView.loadUrl(homeUrlWithParams);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                }
                CookieManager.getInstance().setAcceptCookie(true);
            }
        });

        Logging.log(TAG, "WebView root container added.");
    }

    private boolean pingServer(String url)
    {
        // the server is not actually contacted; it is always reported as reachable
        return true;
    }

    /**
     * Returns true while a network is connected or still connecting, and false when there is no
     * active network or the permission is not granted.
     */
    private Boolean hasConnection(Context context) {
        boolean canUseConnectionManager =
                context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!canUseConnectionManager)
        {
            return false;
        }

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    // This method will ensure properties are added in the url and returns.
    private String appendParams(String url, boolean shouldUpdateLang, boolean shouldAddShowHomeButton) {
        Logging.log(TAG, "appendParams(" + url + ", " + shouldUpdateLang + ", " + shouldAddShowHomeButton + ")");
        // no modifications requested
        if (!shouldUpdateLang && !shouldAddShowHomeButton) {
            return url;
        }
        Uri.Builder builder;
        String outUrl = "";
        try {
            // parse url and start the builder for returning the url
            Uri returnUri = Uri.parse(url);
            builder = returnUri.buildUpon();

            // add show home button parameter
            if (shouldAddShowHomeButton && returnUri.getQueryParameter("showHomeButton") == null) {
                Logging.log(TAG, "appendParams => adding showHomeButton parameter");
                builder.appendQueryParameter("showHomeButton", "true");
            }

            // add update lang parameter
            if (shouldUpdateLang && returnUri.getQueryParameter("lang") == null) {
                Logging.log(TAG, "appendParams => adding lang parameter");
                builder.appendQueryParameter("lang", String.format("%s-%s",
                        Locale.getDefault().getLanguage(),
                        Locale.getDefault().getCountry()));
            }

            // build the resulting url
            outUrl = builder.build().toString();
        } catch (Exception e) {
            Logging.log(TAG,"appendParams => Exception while adding params to webview URI: "+e.getMessage());
            return url;
        }

        Logging.log(TAG,"appendParams => returning: '" + outUrl + "'");
        return outUrl;
    }

    public void setWebViewListener(TocaWebViewListener l) {
        listener = l;
    }

    /**
     * It can run more than once, for example on a close click followed by the activity's DESTROY
     * event, so each step checks for null or registration first. Fields are cleared and the
     * listener is notified at once. Removing the views waits for the UI thread, which is why that
     * runnable checks mContext again: the first runnable to run clears it, and any later one skips
     * the removal.
     */
    private void destroy() {
        Logging.log(TAG, "destroy() -> Resuming unity and killing webview");

        if (mCloseButton != null) {
            // Dropping the click listener stops a second tap from starting another teardown while
            // removal is still pending on the UI thread.
            mCloseButton.setOnClickListener(null);
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if ( mContext != null ) {
            // Clearing the back listener hands back-button handling back to the activity.
            if (mContext instanceof RenraTiaGameActivity) {
                ((RenraTiaGameActivity)mContext).setBackButtonListener(null);
            }
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        Logging.log(TAG, "destroy() -> Removing view!");

                        // remove webview container
                        final ViewGroup rootContainer = ViewUtil.getRootContainer(mContext);
                        if (rootContainer != null) {
                            rootContainer.removeView(mWebViewRootContainer);
                            rootContainer.requestLayout();
                        } else {
                            Logging.log(TAG, "Failed to get root container, can't remove root container.");
                        }
                        mWebViewRootContainer = null;
                        mContext = null;
                    }
                    // Both this runnable and the end of destroy() post a resume event, so a single
                    // close sends more than one ResumeUnityEvent.
                    resumeUnity();
                }
            });
        }

        mWebView = null;
        mSurfaceCurtain = null;
        mCloseButton = null;

        finished = true;
        if (listener != null) {
            listener.onWebViewClose();
        }

        resumeUnity();
    }

    private void pauseUnity() {
        EventBus.getDefault().post(new Events.PauseUnityEvent());
    }

    private void resumeUnity() {
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
    }

    /**
     * Reached only for a failure on the exact home URL. The toast is skipped when the context has
     * already been cleared by an earlier close.
     */
    private void onWebViewError(String whatHappened) {
        Logging.log(TAG, String.format("WebView received error: %s. Dismissing webview dialog.", whatHappened));
        if ( mContext != null ) {
            TocaToast.getInstance().toastMessage(mContext, mContext.getString(R.string.web_cant_load_url), TocaToast.ToastIcon.NONE, Toast.LENGTH_LONG);
        }
        destroy();
    }

    @Override
    public boolean onBackButtonPressed() {
        Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from Activity. ENABLE IMMERSIVE GO!!!!");
        destroy();
        return  true;
    }

    @Subscribe
    public void onLifecycleEvent(Events.OnLifecycleEvent event) {
        Logging.log(TAG, String.format("onLifecycleEvent(%s)", event.getEvent()));
        // Only DESTROY closes the page. PAUSE and RESUME just update the flag.
        switch (event.getEvent()) {
            case PAUSE:
                activityPaused = true;
                break;
            case RESUME:
                activityPaused = false;
                break;
            case DESTROY:
                destroy();
                break;
        }
    }

    /**
     * Holds the exact URL first loaded, so errors on that URL close the page while errors on
     * sub-resources or other pages are only logged.
     */
    private class TocaWebViewClient extends WebViewClient {

        private String originalUrl;

        public TocaWebViewClient(String originalUrl)
        {
            this.originalUrl = originalUrl;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + request.getUrl().toString() + ". tags.shouldForwardInternalHrfs() -> "+mProps.forwardNonHttpLinks);

            // The scheme test lowercases the URL and checks the prefix "http", so http, https and
            // HTTPS pages stay in the WebView. A mailto: or custom-scheme link is sent to Unity,
            // and the page then closes.
            if (mProps.forwardNonHttpLinks && !request.getUrl().toString().toLowerCase().startsWith("http")) {
                // forward internal link
                UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", request.getUrl().toString());

                // dismiss dialog
                destroy();
                return true;
            }

            // The default WebViewClient returns false here, which lets the WebView load the URL
            // itself.
            Boolean retValue = super.shouldOverrideUrlLoading(view, request);
            Logging.log(TAG, "Should Override Url Loading => "  +retValue.toString());
            return retValue;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logging.log(TAG, "shouldOverrideUrlLoading for " + url + ". tags.shouldForwardInternalHrfs() -> "+mProps.forwardNonHttpLinks);

            if (mProps.forwardNonHttpLinks) {
                // Unlike the request-based overload, a null URL is checked for here and falls
                // through to the default handling.
                if (url != null && !url.toLowerCase().startsWith("http")) {
                    // forward internal link
                    UnityMessenger.sendMessage("TocaGrowTool", "OnWebViewCustomLink", url);

                    // dismiss dialog
                    destroy();
                    return true;
                }
            }

            Boolean retValue = super.shouldOverrideUrlLoading(view, url);
            Logging.log(TAG, "Should Override Url Loading => " + retValue.toString());
            return retValue;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logging.log(TAG, "onReceivedError: " + error.toString());

            int errorCode = error.getErrorCode();
            if (errorCode == WebViewClient.ERROR_BAD_URL ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                    errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_IO ||
                    errorCode == WebViewClient.ERROR_TIMEOUT ||
                    errorCode == WebViewClient.ERROR_UNKNOWN)
            {
                // A string comparison with the URL exactly as it was loaded. A failure after a
                // redirect to a different URL is therefore only logged.
                if (request.getUrl().toString().equals(originalUrl)) {
                    onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", request.getUrl().toString(), error.getDescription(), error.getErrorCode()));
                } else {
                    Logging.log(TAG, "onReceivedError for " + request.getUrl().toString() + " will be ignored (original: "+originalUrl+")");
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The same code filter as the request-based overload, for devices that only call this
            // deprecated form.
            if (errorCode == WebViewClient.ERROR_BAD_URL ||
                    errorCode == WebViewClient.ERROR_CONNECT ||
                    errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                    errorCode == WebViewClient.ERROR_FILE_NOT_FOUND ||
                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                    errorCode == WebViewClient.ERROR_IO ||
                    errorCode == WebViewClient.ERROR_TIMEOUT ||
                    errorCode == WebViewClient.ERROR_UNKNOWN)
            {
                if (failingUrl.equals(originalUrl)) {
                    onWebViewError(String.format("Failed to load: %s, Error code: %s (%s)", failingUrl, description, errorCode));
                } else {
                    Logging.log(TAG, "onReceivedError for " + failingUrl + " will be ignored (original: "+originalUrl+")");
                }
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses such as 404 are only logged. They never close the page.
            Logging.log(TAG,
                String.format("onReceivedHttpError for url: %s, error: %s",
                    request.getUrl().toString(),
                    errorResponse.getStatusCode()
            ));
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // The label is used only in the log message. Any primary error outside the listed
            // cases keeps this default text.
            String code = "Unknown SSL Error";

            switch (error.getPrimaryError())
            {
                case SslError.SSL_EXPIRED:
                    code = "SSL Expired";
                    break;
                case SslError.SSL_IDMISMATCH:
                    code = "SSL ID Mismatch";
                    break;
                case SslError.SSL_NOTYETVALID:
                    code = "SSL Not Yet Valid";
                    break;
                case SslError.SSL_UNTRUSTED:
                    code = "SSL Untrusted";
                    break;
                case SslError.SSL_DATE_INVALID:
                    code = "SSL Date Invalid";
                    break;
                case SslError.SSL_INVALID:
                    code = "SSL Invalid";
                    break;
                case SslError.SSL_MAX_ERROR:
                    code = "SSL Max Error";
                    break;
            }
            Logging.log(TAG,
                String.format("onReceivedSslError for url: %s. Primary error: %s (%s). Cert issued by: %s, issued to: %s",
                    error.getUrl(),
                    code,
                    error.getPrimaryError(),
                    error.getCertificate().getIssuedBy().toString(),
                    error.getCertificate().getIssuedTo().toString()
            ));

            // The decision on the certificate error is left to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Called from destroy() after the views are cleared, on whichever thread triggered the close.
     */
    public interface TocaWebViewListener {
        void onWebViewClose();
    }
}
