/*
 * Hands a URL to the system DownloadManager, naming the file from the URL, the Content-Disposition
 * header and the MIME type, then returns the download id together with the path where the file is
 * expected to land.
 */
package com.nordavio.nordavio

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import java.io.File

class DownloadManagerHelper(private val context: Context) {

    // Enqueues the URL into the public Downloads folder; returns the download id and the file's path.
    fun enqueueDownload(url: String, contentDisposition: String?, mimeType: String?): Pair<Long, String?> {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            // The WebView's cookies for this URL are copied onto the request, so the server sees
            // the same session the page used.
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            setTitle(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = dm.enqueue(request)
        // The path is built from the same folder and name that were given to the request; it is
        // not read back from DownloadManager.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return Pair(id, File(dir, fileName).absolutePath)
    }
}
