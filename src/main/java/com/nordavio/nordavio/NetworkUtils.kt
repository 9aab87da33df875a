/*
 * Reports connectivity through the deprecated activeNetworkInfo; having no active network, or one
 * that isn't connected, counts as offline.
 */
package com.nordavio.nordavio

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    // True when the active network is connected.
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
}
