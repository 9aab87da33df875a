package com.nordavio.nordavio

import android.app.AlertDialog
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.URL

// Reads the site's version file off the UI thread and offers the update when it names a newer versionCode.
class AppUpdateChecker(
    private val activity: MainActivity,
    private val versionUrl: String = "https://downloads.example/version.json"
) {

    fun check() {
        Thread {
            try {
                val json = JSONObject(URL(versionUrl).readText())
                val url = json.getString("url")
                if (json.getLong("versionCode") > installedVersionCode()) {
                    activity.runOnUiThread { showUpdateDialog(url) }
                }
            } catch (e: Exception) {
                // No answer or an unreadable file: the app goes on without the offer.
            }
        }.start()
    }

    private fun installedVersionCode(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info)
    }

    private fun showUpdateDialog(url: String) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(R.string.update_available_msg)
            .setPositiveButton(R.string.update_now) { _, _ -> activity.launchExternalIntent(Uri.parse(url)) }
            .setNegativeButton(R.string.later, null)
            .show()
    }
}
