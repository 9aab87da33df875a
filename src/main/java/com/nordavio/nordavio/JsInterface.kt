package com.nordavio.nordavio

import android.webkit.JavascriptInterface

// JavaScript bridge registered as "Android": the page's install button.
class JsInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun instalarApk() {
        activity.runOnUiThread { activity.instalarApk() }
    }
}
