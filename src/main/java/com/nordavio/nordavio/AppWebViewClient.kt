/*
 * Drives the activity's views from WebView page events, with mainFrameFailed as the state the
 * callbacks share. onPageStarted clears the flag and shows the spinner. A main-frame error sets
 * the flag and shows the offline or site-unavailable view. onPageFinished reports success only
 * while the flag is still clear.
 */
package com.nordavio.nordavio

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {

    private var mainFrameFailed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        mainFrameFailed = false
        activity.showLoading(true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // After a main-frame error the offline or error view stays up.
        if (!mainFrameFailed) activity.onSiteLoaded()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame != true) return
        mainFrameFailed = true
        if (NetworkUtils.isOnline(activity)) activity.showSiteUnavailable() else activity.showOffline()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        val scheme = uri.scheme?.lowercase()
        // Returning false keeps web links inside the WebView; any other scheme goes to the
        // activity, whose result decides whether the load is cancelled.
        if (scheme == "http" || scheme == "https") return false
        return activity.launchExternalIntent(uri)
    }
}
