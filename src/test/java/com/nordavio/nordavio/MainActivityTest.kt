/*
 * Checks MainActivity's startup and navigation on Robolectric: loading the site with its WebView
 * settings, the offline and error views with their retry buttons, routing of non-web links, back
 * and resume, and the launcher entries. The controller is built but not set up in the field
 * initialisers, so a test can change connectivity before setup runs onCreate. webView and client
 * are lazy for the same reason, since the view exists only after setup. WebViewClient callbacks
 * are called by hand because the shadow WebView does not run real page loads.
 */
package com.nordavio.nordavio

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val site = "https://downloads.example"
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val webView by lazy { activity.findViewById<WebView>(R.id.webview) }
    private val client by lazy { shadowOf(webView).webViewClient }

    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility

    /**
     * A minimal request whose isForMainFrame returns true, so onReceivedError acts on it instead
     * of returning early.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsTheSiteFullScreenAndHidesTheSpinnerWhenLoaded() {
        controller.setup()
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
        // FLAG_SECURE keeps the window's contents out of screenshots and screen recordings.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The user agent keeps the system string and ends with a suffix that the site can detect.
        assertTrue(webView.settings.userAgentString.endsWith("; NordaVio"))
        assertEquals(View.VISIBLE, visibility(R.id.progress))
        client.onPageFinished(webView, site)
        assertEquals(View.GONE, visibility(R.id.progress))
    }

    @Test
    fun offlineStartShowsTheOfflineViewAndRetryLoadsOnceOnline() {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // The original network is kept so it can be restored before the retry.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        controller.setup()
        assertEquals(View.VISIBLE, visibility(R.id.offlineView))
        // Starting offline must not load anything into the WebView.
        assertNull(shadowOf(webView).lastLoadedUrl)

        shadowOf(cm).setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.btnRetryOffline).performClick()
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, visibility(R.id.offlineView))
    }

    @Test
    fun mainFrameErrorShowsTheErrorViewUntilRetry() {
        controller.setup()
        webView.loadUrl("$site/apps")
        client.onPageStarted(webView, "$site/apps", null)
        // The error arrives between start and finish, as it does on a device. Because
        // onPageFinished then skips onSiteLoaded, the error view must stay up and the spinner must
        // already be gone.
        client.onReceivedError(webView, request("$site/apps"), null)
        client.onPageFinished(webView, "$site/apps")
        assertEquals(View.VISIBLE, visibility(R.id.errorView))
        assertEquals(View.GONE, visibility(R.id.progress))

        activity.findViewById<View>(R.id.btnRetryError).performClick()
        // Retry loads the site's root, not the /apps page that failed.
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, visibility(R.id.errorView))
    }

    @Test
    fun externalLinksOpenTheirAppOrTheStorePage() {
        controller.setup()
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$site/page")))
        // A non-web scheme is claimed by the client and started as a VIEW intent carrying that
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?text=oi")))
        assertEquals("whatsapp://send?text=oi", shadowOf(activity).nextStartedActivity.dataString)

        // checkActivities makes startActivity fail for intents that nothing resolves. The whatsapp
        // link then falls back to the store page registered below, and mailto, which has no
        // handler at all, ends in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        client.shouldOverrideUrlLoading(webView, request("whatsapp://send?text=oi"))
        assertEquals(store.data, shadowOf(activity).nextStartedActivity.data)
        client.shouldOverrideUrlLoading(webView, request("mailto:a@b.c"))
        assertEquals("Nenhum aplicativo disponível para abrir o link.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInHistoryAndResumeReloadsALoadedSite() {
        controller.setup()
        client.onPageFinished(webView, site)
        // A pause and resume after the site has finished loading must reload it exactly once.
        controller.pause().resume()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        shadowOf(webView).setCanGoBack(true)
        // Back walks the WebView history while there is any, and finishes the activity once there
        // is none.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launcherEntriesStartMainActivity() {
        val pm = activity.packageManager
        // Both the phone launcher and the leanback (TV) launcher entries must resolve to
        // MainActivity.
        for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(activity.packageName)
            assertEquals(MainActivity::class.java.name, pm.resolveActivity(intent, 0)!!.activityInfo.name)
        }
        assertEquals("NordaVio", pm.getApplicationLabel(activity.applicationInfo))
        // The leanback launcher shows a banner, so the app must declare one alongside its icon.
        assertTrue(activity.applicationInfo.icon != 0 && activity.applicationInfo.banner != 0)
    }
}
