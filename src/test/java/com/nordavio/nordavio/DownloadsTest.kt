/*
 * Exercises the two ways the activity downloads: the WebView's download listener and the
 * AndroidBlob JavaScript bridge. Results are checked through Robolectric's shadow DownloadManager,
 * the content resolver, toasts and the nordavio_download preferences. URL downloads are enqueued
 * into the public Downloads folder. Blob data arrives as Base64 chunks between begin and finish
 * calls and is written through MediaStore. The bridge reports outcomes as strings, either OK or a
 * Portuguese message, and reports progress as JSON.
 */
package com.nordavio.nordavio

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidBlob") as MainActivity.BlobDownloadBridge
    private val dm = activity.getSystemService(DownloadManager::class.java)
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    // The id of the one request DownloadManager holds, and that request.
    private fun onlyRequest(): Pair<Long, DownloadManager.Request> {
        // Asserting a count of exactly one first makes the cursor's first row the request just
        // made, so its id can fetch the stored Request.
        assertEquals(1, shadowOf(dm).requestCount)
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        return Pair(id, shadowOf(dm).getRequest(id))
    }

    @Test
    fun pageDownloadIsEnqueuedIntoDownloadsUnlessItIsABlob() {
        // DownloadManager can't fetch a blob: URL, so the listener must enqueue nothing for it.
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://downloads.example/1", "", "", "", 0)
        assertEquals(0, shadowOf(dm).requestCount)
        shadowOf(webView).downloadListener.onDownloadStart(
            "https://downloads.example/get?id=7", "", "attachment; filename=\"player.apk\"",
            "application/vnd.android.package-archive", 10
        )
        val request = shadowOf(onlyRequest().second)
        // The file name must come from the Content-Disposition filename, player.apk, and not from
        // the URL's path segment get.
        assertEquals(File(downloads, "player.apk").toURI().path, request.destination.path)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
    }

    @Test
    fun startUrlDownloadEnqueuesUnderASafeApkNameOrExplainsWhyNot() {
        assertEquals("URL Blob não pode ser enviada diretamente ao DownloadManager.", bridge.startUrlDownload("blob:x", "a", null))
        // A scheme DownloadManager refuses, such as ftp, must come back as an error message
        // instead of escaping as an exception.
        assertTrue(bridge.startUrlDownload("ftp://downloads.example/a", "a", null).startsWith("Erro ao iniciar download: "))
        // The name "../My App" must lose its leading "../", have its space replaced and gain the
        // .apk extension, ending up as My_App.apk directly inside Downloads.
        assertEquals("OK", bridge.startUrlDownload("https://downloads.example/get?id=8", "../My App", null))
        assertEquals(File(downloads, "My_App.apk").toURI().path, shadowOf(onlyRequest().second).destination.path)
    }

    @Test
    fun progressIsCappedUntilSuccessAndReportsFailure() {
        // Before any download exists, the bridge answers with zeros and done false.
        assertEquals("{\"percent\":0,\"current\":0,\"total\":0,\"done\":false}", bridge.getDownloadProgress())
        bridge.startUrlDownload("https://downloads.example/get?id=9", "app.apk", null)
        val request = shadowOf(onlyRequest().second)
        // With all 1000 of 1000 bytes received but the status still running, the percentage stays
        // capped at 99. The page sees 100 and done only after DownloadManager reports success.
        request.setTotalSize(1000)
        request.setBytesSoFar(1000)
        request.setStatus(DownloadManager.STATUS_RUNNING)
        var progress = JSONObject(bridge.getDownloadProgress())
        assertEquals(99, progress.getInt("percent"))
        assertEquals(false, progress.getBoolean("done"))
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        progress = JSONObject(bridge.getDownloadProgress())
        assertEquals(100, progress.getInt("percent"))
        assertEquals(true, progress.getBoolean("done"))
        request.setStatus(DownloadManager.STATUS_FAILED)
        // A failed status must be reported through an error key.
        assertTrue(JSONObject(bridge.getDownloadProgress()).has("error"))
    }

    @Test
    fun finishedDownloadIsAnnouncedAndRemembered() {
        // The download provider is another app: only an exported receiver hears it.
        val receiver = shadowOf(activity.application).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        assertTrue(receiver.flags and Context.RECEIVER_EXPORTED != 0)
        bridge.startUrlDownload("https://downloads.example/get?id=10", "app.apk", null)
        val (id, request) = onlyRequest()
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // The broadcast carries the id of the enqueued request, as the system's completion
        // broadcast would. The toast and the saved last_apk_uri then show that the receiver
        // handled it.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download concluído!", ShadowToast.getTextOfLatestToast())
        val prefs = activity.getSharedPreferences("nordavio_download", Context.MODE_PRIVATE)
        assertTrue(prefs.contains("last_apk_uri"))
    }

    @Test
    fun blobChunksAreWrittenToAnApkInDownloads() {
        // Appending before beginBlobDownload is refused because no file is open yet.
        assertEquals("Arquivo Blob não está aberto.", bridge.appendBlobChunk("AAAA"))
        // The bare name "app" with the APK MIME type must be saved as app.apk; 6 is the total byte
        // count announced up front.
        assertEquals("OK", bridge.beginBlobDownload("app", "application/vnd.android.package-archive", 6))
        assertEquals("OK", bridge.appendBlobChunk(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT)))
        assertEquals("OK", bridge.appendBlobChunk(Base64.encodeToString(byteArrayOf(4, 5, 6), Base64.DEFAULT)))
        assertEquals("OK", bridge.finishBlobDownload())
        // Exactly one MediaStore insert must happen, placing the file under Downloads. The bytes
        // read back through the saved URI must be both chunks in order.
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("app.apk", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        val uri = activity.getSharedPreferences("nordavio_download", Context.MODE_PRIVATE).getString("last_apk_uri", null)
        val bytes = activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), bytes)
    }
}
