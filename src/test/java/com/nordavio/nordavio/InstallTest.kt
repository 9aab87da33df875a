/*
 * Tests the page's install button, called through the Android bridge, against three outcomes. With
 * no APK, a toast says so. A file already in Downloads is handed to the package installer through
 * a FileProvider content URI. A blob download first asks for the unknown-sources permission. Each
 * install idles the main looper so the work posted by the bridge runs before the assertions.
 */
package com.nordavio.nordavio

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)

    // The page's install button, through the "Android" bridge.
    private fun install() {
        (shadowOf(webView).getJavascriptInterface("Android") as JsInterface).instalarApk()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertInstallerStarted(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer must be granted read access to the content URI it is given.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun withoutADownloadItSaysSo() {
        install()
        assertEquals("Nenhum APK baixado encontrado.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadedFileOpensTheInstallerThroughTheFileProvider() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Making the Downloads folder's parent the external storage root places app.apk where the
        // shadow environment exposes external files.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        downloads.mkdirs()
        File(downloads, "app.apk").writeBytes(byteArrayOf(1))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        install()
        val intent = shadowOf(activity).nextStartedActivity
        assertInstallerStarted(intent)
        // The FileProvider authority maps the Downloads folder to the downloads path segment.
        assertEquals("content://com.nordavio.nordavio.fileprovider/downloads/app.apk", intent.dataString)
    }

    @Test
    fun blobDownloadAsksForUnknownSourcesFirstThenInstalls() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBlob") as MainActivity.BlobDownloadBridge
        bridge.beginBlobDownload("app.apk", null, 1)
        bridge.appendBlobChunk(Base64.encodeToString(byteArrayOf(1), Base64.DEFAULT))
        bridge.finishBlobDownload()
        val pm = shadowOf(activity.packageManager)
        // While installs aren't allowed, the button must open the unknown-sources settings page
        // for a result instead of the installer.
        pm.setCanRequestPackageInstalls(false)
        install()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // A new task would hand back RESULT_CANCELED at once on a device.
        assertEquals(0, settings.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // Granting permission and returning RESULT_OK must go straight on to the installer, using
        // the MediaStore URI that the blob was saved under.
        pm.setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        val intent = shadowOf(activity).nextStartedActivity
        assertInstallerStarted(intent)
        assertEquals("content://media/external/downloads/1", intent.dataString)

        // A second attempt that comes back RESULT_CANCELED must end in the denial toast.
        pm.setCanRequestPackageInstalls(false)
        install()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permissão de instalação negada.", ShadowToast.getTextOfLatestToast())
    }
}
