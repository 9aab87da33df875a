/*
 * Hosts one web page in a WebView and turns it into an APK downloader and installer. Downloads
 * take two routes: ordinary URLs go to the system DownloadManager, either through the WebView
 * download listener or through startUrlDownload, while page script streams blob content in base64
 * chunks through the AndroidBlob bridge into the Downloads folder. Both routes record the result
 * in lastDownloadedUri or lastDownloadedApkPath and, at certain points, persist it in shared
 * preferences. instalarApk later reloads that state and opens the package installer, passing
 * through the unknown-sources settings screen when install permission is missing. Offline and
 * error overlays are switched around page loads.
 */
package com.nordavio.nordavio

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var offlineView: LinearLayout
    private lateinit var errorView: LinearLayout
    private lateinit var downloadHelper: DownloadManagerHelper
    private lateinit var blobDownloadBridge: BlobDownloadBridge
    /**
     * Holds the keys "last_apk_uri" and "last_apk_path". Each writer in this class stores one key
     * and removes the other, so restoreLastDownload sees at most one of them as current.
     */
    private val prefs by lazy { getSharedPreferences("nordavio_download", Context.MODE_PRIVATE) }

    /**
     * -1 means this activity instance has started no DownloadManager download. The value is not
     * persisted, so after recreation getDownloadProgress reports zeros and the receiver matches
     * nothing.
     */
    private var currentDownloadId: Long = -1L
    /**
     * These are set just before an install or a permission request, and the launcher callback
     * reads them. instalarApk leaves exactly one of them non-null.
     */
    private var pendingApkPath: String? = null
    private var pendingApkUri: Uri? = null
    /**
     * When both are set, instalarApk prefers the URI over the path.
     */
    private var lastDownloadedApkPath: String? = null
    private var lastDownloadedUri: Uri? = null
    /**
     * Becomes true only in onSiteLoaded. onResume uses it so that it reloads only after a first
     * successful load.
     */
    private var siteLoaded = false

    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra yields -1, which the check below rejects.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            // Only the download started most recently by this activity is handled. Completions for
            // any other id are ignored.
            if (id == currentDownloadId && id != -1L) {
                // The file path from enqueue is replaced by the content URI. If the lookup returns
                // null, nothing is written and the preferences keep their previous entry.
                lastDownloadedUri = queryDownloadedFileUri(id)
                lastDownloadedApkPath = null
                lastDownloadedUri?.let {
                    prefs.edit().putString("last_apk_uri", it.toString()).remove("last_apk_path").apply()
                }
                Toast.makeText(this@MainActivity, "Download concluído!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Resumes the pending install once the user returns from the "unknown sources" settings screen.
    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored. The permission is checked again because the user may leave
        // the settings screen without changing anything.
        if (hasInstallPermission()) {
            val uri = pendingApkUri
            val path = pendingApkPath
            // This follows the same priority as instalarApk: URI first, then path. If neither is
            // set, instalarApk runs again and reloads persisted state.
            when {
                uri != null -> installApkUri(uri)
                path != null -> installApk(path)
                else -> instalarApk()
            }
        } else {
            Toast.makeText(this, "Permissão de instalação negada.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window content out of screenshots, screen recording and
        // recent-apps previews.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        progress = findViewById(R.id.progress)
        offlineView = findViewById(R.id.offlineView)
        errorView = findViewById(R.id.errorView)
        downloadHelper = DownloadManagerHelper(this)
        blobDownloadBridge = BlobDownloadBridge()

        // Persisted download state is loaded before any download route or install call can run.
        restoreLastDownload()

        findViewById<Button>(R.id.btnRetryOffline).setOnClickListener { retryLoad() }
        findViewById<Button>(R.id.btnRetryError).setOnClickListener { retryLoad() }

        // The WebView is configured, with its bridges attached, before the first load. The
        // receiver is registered before the page can start a download, so that download's
        // completion is caught.
        setupWebView()
        registerDownloadReceiver()
        loadSite()

        AppUpdateChecker(this).check()
    }

    /**
     * A stored URI that fails to parse becomes null. A stored path is dropped only when no URI is
     * present and the file no longer exists. A stored URI is not checked for existence.
     */
    private fun restoreLastDownload() {
        lastDownloadedApkPath = prefs.getString("last_apk_path", null)
        lastDownloadedUri = prefs.getString("last_apk_uri", null)
            ?.let { runCatching { Uri.parse(it) }.getOrNull() }
        if (lastDownloadedUri == null && lastDownloadedApkPath != null) {
            if (!File(lastDownloadedApkPath!!).exists()) {
                lastDownloadedApkPath = null
            }
        }
    }

    private fun setupWebView() {
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        // The suffix is appended to the default agent and is sent with every request from this
        // WebView.
        settings.userAgentString = settings.userAgentString + "; NordaVio"
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // forceDark applies only on API 29–32. From API 33, where forceDark is deprecated,
        // algorithmic darkening is enabled instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            @Suppress("DEPRECATION")
            settings.forceDark = WebSettings.FORCE_DARK_ON
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.isAlgorithmicDarkeningAllowed = true
        }

        webView.webViewClient = AppWebViewClient(this)
        webView.webChromeClient = WebChromeClient()
        // Page script can reach these bridges as window.Android and window.AndroidBlob. Only
        // methods annotated with @JavascriptInterface can be called.
        webView.addJavascriptInterface(JsInterface(this), "Android")
        webView.addJavascriptInterface(blobDownloadBridge, "AndroidBlob")

        // Blob URLs are handled by the page through the AndroidBlob bridge.
        webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            if (!url.startsWith("blob:", ignoreCase = true)) {
                try {
                    // A null MIME type falls back to the APK type. The first value of the returned
                    // pair becomes the id that the receiver and the progress query match, and the
                    // second is the local path. The URI is cleared so that the path stands until
                    // completion replaces it.
                    val info = downloadHelper.enqueueDownload(
                        url,
                        contentDisposition,
                        mimetype ?: "application/vnd.android.package-archive"
                    )
                    currentDownloadId = info.first
                    lastDownloadedApkPath = info.second
                    lastDownloadedUri = null
                } catch (e: Exception) {
                    // Failures are shown to the user and leave the previous download state
                    // untouched.
                    Toast.makeText(this, "Erro ao iniciar download: ${e.message ?: "erro desconhecido"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * When offline, the page is not requested and only the offline overlay shows. Otherwise both
     * overlays are hidden before the load.
     */
    private fun loadSite() {
        if (!NetworkUtils.isOnline(this)) {
            showOffline()
            return
        }
        hideOverlays()
        webView.loadUrl("https://downloads.example")
    }

    private fun retryLoad() {
        loadSite()
    }

    fun showLoading(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The offline and error overlays are mutually exclusive: each show method hides the other
     * overlay and the progress bar.
     */
    fun showOffline() {
        showLoading(false)
        offlineView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
    }

    fun showSiteUnavailable() {
        showLoading(false)
        errorView.visibility = View.VISIBLE
        offlineView.visibility = View.GONE
    }

    fun hideOverlays() {
        offlineView.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    /**
     * Marks the site as loaded so that later resumes trigger a reload.
     */
    fun onSiteLoaded() {
        siteLoaded = true
        showLoading(false)
        hideOverlays()
    }

    /**
     * Always returns true, even when no app can handle the URI. In that case handleMissingApp
     * tells the user instead.
     */
    fun launchExternalIntent(uri: Uri): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            handleMissingApp(uri)
        }
        return true
    }

    private fun handleMissingApp(uri: Uri) {
        val pkg = when (uri.scheme?.lowercase()) {
            "whatsapp" -> "com.whatsapp"
            "tg" -> "org.telegram.messenger"
            else -> null
        }
        if (pkg != null) {
            try {
                val play = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                play.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(play)
            } catch (e: Exception) {
                Toast.makeText(this, "Aplicativo não instalado.", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Nenhum aplicativo disponível para abrir o link.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * From API 33 an export flag must be passed. RECEIVER_EXPORTED lets the system DownloadManager
     * broadcast reach this receiver.
     */
    private fun registerDownloadReceiver() {
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadCompleteReceiver, filter)
        }
    }

    /**
     * This first reloads preferences, which replaces the in-memory download state with whatever is
     * persisted.
     */
    fun instalarApk() {
        restoreLastDownload()

        // The URI route wins. The return inside let exits instalarApk, so the path lookup below is
        // skipped.
        lastDownloadedUri?.let { uri ->
            pendingApkUri = uri
            pendingApkPath = null
            if (hasInstallPermission()) installApkUri(uri) else requestInstallPermission()
            return
        }

        // With no recorded path, this falls back to the newest .apk file in the public Downloads
        // folder.
        val pathToInstall = when {
            lastDownloadedApkPath != null -> lastDownloadedApkPath
            else -> findLatestApkInDownloads()
        }

        // A null path and a recorded file that no longer exists are both reported as nothing to
        // install.
        if (pathToInstall == null || !File(pathToInstall).exists()) {
            Toast.makeText(this, "Nenhum APK baixado encontrado.", Toast.LENGTH_LONG).show()
            return
        }

        pendingApkPath = pathToInstall
        pendingApkUri = null
        if (hasInstallPermission()) {
            installApk(pathToInstall)
        } else {
            requestInstallPermission()
        }
    }

    /**
     * Reports whether this app may currently ask the system to install packages.
     */
    private fun hasInstallPermission(): Boolean {
        return packageManager.canRequestPackageInstalls()
    }

    /**
     * This first tries the settings page for this package. If that launch throws, it falls back to
     * the general unknown-sources screen.
     */
    private fun requestInstallPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:$packageName")
        }
        try {
            installPermissionLauncher.launch(intent)
        } catch (e: Exception) {
            installPermissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
    }

    /**
     * The path is turned into a content URI through the "$packageName.fileprovider" authority.
     * FileProvider throws for files outside its configured paths, and that case ends in the toast
     * below.
     */
    private fun installApk(path: String) {
        try {
            val file = File(path)
            val uri: Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            installApkUri(uri)
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao abrir instalador: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun installApkUri(uri: Uri) {
        try {
            // The read grant lets the installer open the content URI.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao abrir instalador: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * listFiles returns null when the folder cannot be read, which yields null here. Example:
     * a.apk modified at 100 and b.APK modified at 200 gives b.APK, because the suffix match
     * ignores case.
     */
    private fun findLatestApkInDownloads(): String? {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".apk", ignoreCase = true) } ?: return null
        return files.maxByOrNull { it.lastModified() }?.absolutePath
    }

    /**
     * DownloadManager returns null for a download that did not succeed. Any exception is also
     * mapped to null.
     */
    private fun queryDownloadedFileUri(id: Long): Uri? {
        return try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.getUriForDownloadedFile(id)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // JavaScript bridge that lets the page stream blob downloads into the Downloads folder in base64 chunks.
    inner class BlobDownloadBridge {
        /**
         * During a session exactly one target is set: blobUri on API 29 and later, or blobFile on
         * earlier versions.
         */
        private var blobUri: Uri? = null
        private var blobFile: File? = null
        private var blobOutput: OutputStream? = null
        private var blobDisplayName: String = "download.apk"
        private var blobWritten: Long = 0L
        private var blobTotal: Long = 0L

        @JavascriptInterface
        fun beginBlobDownload(fileName: String, mimeType: String?, totalBytes: Long): String = synchronized(this) {
            try {
                // Any unfinished session is discarded first, and its partial file is deleted.
                cancelBlobDownloadInternal()
                blobDisplayName = safeApkName(fileName)
                blobTotal = totalBytes
                blobWritten = 0L

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, blobDisplayName)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType ?: "application/vnd.android.package-archive")
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        // IS_PENDING=1 keeps the entry hidden from other apps until
                        // finishBlobDownload clears it.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: return@synchronized "Não foi possível criar o arquivo em Downloads."
                    blobUri = uri
                } else {
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!dir.exists() && !dir.mkdirs()) {
                        return@synchronized "Não foi possível acessar a pasta Downloads."
                    }
                    // Gets a name that does not collide with an existing file, so no earlier
                    // download is overwritten.
                    val file = uniqueFile(dir, blobDisplayName)
                    blobFile = file
                    blobOutput = FileOutputStream(file, false)
                }

                // On API 29 and later the stream is opened here. On older versions blobUri is
                // null, so the file stream opened above is kept.
                blobUri?.let { uri -> blobOutput = contentResolver.openOutputStream(uri) }
                // openOutputStream can return null. The created MediaStore row is then deleted by
                // the cancel.
                if (blobOutput == null) {
                    cancelBlobDownloadInternal()
                    return@synchronized "Não foi possível abrir o arquivo para gravação."
                }
                "OK"
            } catch (e: Exception) {
                cancelBlobDownloadInternal()
                "Erro ao criar arquivo: ${e.message ?: "erro desconhecido"}"
            }
        }

        @JavascriptInterface
        fun appendBlobChunk(base64: String): String = synchronized(this) {
            try {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val out = blobOutput ?: return@synchronized "Arquivo Blob não está aberto."
                out.write(bytes)
                out.flush()
                blobWritten += bytes.size
                "OK"
            } catch (e: Exception) {
                "Erro ao gravar arquivo: ${e.message ?: "erro desconhecido"}"
            }
        }

        @JavascriptInterface
        fun finishBlobDownload(): String = synchronized(this) {
            try {
                blobOutput?.flush()
                blobOutput?.close()
                blobOutput = null

                blobUri?.let { uri ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                        contentResolver.update(uri, values, null, null)
                    }
                }

                // The blob result replaces any earlier download, in memory and in preferences.
                lastDownloadedUri = blobUri
                lastDownloadedApkPath = blobFile?.absolutePath
                blobUri?.let { prefs.edit().putString("last_apk_uri", it.toString()).remove("last_apk_path").apply() }
                blobFile?.absolutePath?.let { prefs.edit().putString("last_apk_path", it).remove("last_apk_uri").apply() }

                // Clearing these targets keeps a later cancel, including the one in onDestroy,
                // from deleting the finished file.
                blobUri = null
                blobFile = null
                blobWritten = 0L
                blobTotal = 0L
                "OK"
            } catch (e: Exception) {
                cancelBlobDownloadInternal()
                "Erro ao finalizar arquivo: ${e.message ?: "erro desconhecido"}"
            }
        }

        @JavascriptInterface
        fun cancelBlobDownload(): String = synchronized(this) {
            cancelBlobDownloadInternal()
            "OK"
        }

        @JavascriptInterface
        fun startUrlDownload(url: String, fileName: String, mimeType: String?): String {
            if (url.startsWith("blob:", ignoreCase = true)) {
                return "URL Blob não pode ser enviada diretamente ao DownloadManager."
            }
            return try {
                val disposition = "attachment; filename=\"${safeApkName(fileName)}\""
                val info = downloadHelper.enqueueDownload(
                    url,
                    disposition,
                    mimeType ?: "application/vnd.android.package-archive"
                )
                // This replaces the id that the receiver and getDownloadProgress follow. Any
                // earlier download is no longer tracked.
                currentDownloadId = info.first
                lastDownloadedApkPath = info.second
                lastDownloadedUri = null
                "OK"
            } catch (e: Exception) {
                "Erro ao iniciar download: ${e.message ?: "erro desconhecido"}"
            }
        }

        @JavascriptInterface
        fun getDownloadProgress(): String {
            return try {
                if (currentDownloadId == -1L) {
                    return JSONObject().apply {
                        put("percent", 0); put("current", 0); put("total", 0); put("done", false)
                    }.toString()
                }
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(currentDownloadId)
                dm.query(query).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        return JSONObject().apply { put("error", "Download não encontrado.") }.toString()
                    }
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    // A missing column gives status -1, which falls into the in-progress branch.
                    val status = if (statusIndex >= 0) cursor.getInt(statusIndex) else -1
                    val downloaded = if (downloadedIndex >= 0) cursor.getLong(downloadedIndex) else 0L
                    val total = if (totalIndex >= 0) cursor.getLong(totalIndex) else -1L
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // This persists the result like the receiver does, so whichever of the
                            // two runs first records the URI.
                            lastDownloadedUri = queryDownloadedFileUri(currentDownloadId)
                            lastDownloadedApkPath = null
                            lastDownloadedUri?.let {
                                prefs.edit().putString("last_apk_uri", it.toString()).remove("last_apk_path").apply()
                            }
                            JSONObject().apply {
                                put("percent", 100); put("current", downloaded); put("total", if (total > 0) total else downloaded); put("done", true)
                            }.toString()
                        }
                        DownloadManager.STATUS_FAILED -> JSONObject().apply { put("error", "O DownloadManager informou que o download falhou.") }.toString()
                        else -> {
                            // Capped at 99 until the DownloadManager reports success.
                            val percent = if (total > 0) ((downloaded * 100L) / total).coerceIn(0L, 99L) else 0L
                            JSONObject().apply { put("percent", percent); put("current", downloaded); put("total", total); put("done", false) }.toString()
                        }
                    }
                }
            } catch (e: Exception) {
                JSONObject().apply { put("error", e.message ?: "Erro ao consultar progresso.") }.toString()
            }
        }

        /**
         * Each step is wrapped so that one failure does not stop the rest of the cleanup. On API
         * 29 and later the pending MediaStore row is deleted.
         */
        private fun cancelBlobDownloadInternal() {
            runCatching { blobOutput?.close() }
            blobOutput = null
            blobUri?.let { uri -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { contentResolver.delete(uri, null, null) } }
            runCatching { blobFile?.delete() }
            blobUri = null
            blobFile = null
            blobWritten = 0L
            blobTotal = 0L
        }

        /**
         * Example: "../x/My App!.zip" becomes "My App!.zip", then "My_App_.zip", then
         * "My_App_.zip.apk". An empty or blank name becomes "download.apk".
         */
        private fun safeApkName(name: String): String {
            var clean = name.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^A-Za-z0-9._-]"), "_")
            if (clean.isBlank()) clean = "download.apk"
            if (!clean.endsWith(".apk", ignoreCase = true)) clean += ".apk"
            return clean
        }

        /**
         * If "x.apk" exists, this tries "x (1).apk", then "x (2).apk", and so on. The suffix
         * removal is case-sensitive, so "x.APK" leads to "x.APK (1).apk".
         */
        private fun uniqueFile(dir: File, requested: String): File {
            var f = File(dir, requested)
            var n = 1
            while (f.exists()) {
                val base = requested.removeSuffix(".apk")
                f = File(dir, "$base ($n).apk")
                n++
            }
            return f
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            offlineView.visibility == View.VISIBLE -> super.onBackPressed()
            errorView.visibility == View.VISIBLE -> super.onBackPressed()
            webView.canGoBack() -> webView.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Applied again on every focus gain so that the bars are hidden again after another
        // window, such as a dialog or the installer, has had focus.
        if (hasFocus) applyImmersive()
    }

    private fun applyImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // With this behavior a swipe shows the bars only briefly.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onResume() {
        super.onResume()
        // Flushing writes the current cookies to persistent storage before any reload.
        CookieManager.getInstance().flush()
        // This refreshes the page when the user returns, for example from the installer or
        // settings, but only after a first successful load and while online.
        if (siteLoaded && NetworkUtils.isOnline(this)) webView.reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering throws if the receiver is not registered, hence runCatching. The cancel
        // deletes any partly written blob file.
        runCatching { unregisterReceiver(downloadCompleteReceiver) }
        runCatching { blobDownloadBridge.cancelBlobDownload() }
    }
}
