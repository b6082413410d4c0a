/*
 * Hosts one full-screen WebView and connects it to Android for file picking, camera capture,
 * microphone permission, downloads, sharing, and handing certain URL schemes to other apps.
 * MainActivity holds the pending state of each system round trip and the ActivityResult launchers
 * that consume it. That state is a chooser callback, a camera URI, chooser params, bytes waiting
 * to be saved, and a media request. WebViewScreen builds the WebView and routes its client
 * callbacks into the activity's methods. Page-side downloads and shares come back through the
 * AndroidBridge JavaScript interface, so each save or share step switches to the UI thread before
 * it launches dialogs or shows toasts. WebViewScreen also keeps Compose state for loading and
 * errors, reloading once on some failures and again when a validated network returns.
 */
package com.zendatra.zxx

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.zendatra.zxx.ui.theme.ZxxTheme
import java.io.File
import org.json.JSONObject

/**
 * Each hand-off to the system stores its context in a nullable field before launching, and the
 * matching result handler clears it, so each field holds at most one pending request.
 */
class MainActivity : ComponentActivity() {
    /**
     * The WebView's file-input callback. fileChooserLauncher answers it and then clears it, and
     * handleFileChooser answers it with null when a new chooser replaces it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI the camera app writes into. It is returned only when the chooser result
     * carries neither clip data nor a data URI.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Chooser params held while the CAMERA permission dialog is showing, so the chooser can be
     * launched once the answer arrives.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Bytes waiting for the user to pick a destination in the create-document dialog.
     * createDocumentLauncher takes them and clears the field.
     */
    private var pendingDownloadBytes: ByteArray? = null
    /**
     * WebView media request waiting on the RECORD_AUDIO dialog. A newer request denies this one
     * and takes its place.
     */
    private var pendingMediaPermissionRequest: PermissionRequest? = null
    /**
     * Set by onWebViewCreated and read for back navigation and for the scroll unlock after resume.
     */
    private var webViewRef: WebView? = null
    /**
     * Rebuilt for every WebView passed to onWebViewCreated, with the previous controller destroyed
     * first. It receives the activity's resume, pause and destroy events and the page start and
     * finish events.
     */
    private var backgroundMediaController: BackgroundMediaController? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * ActivityResult registration requires.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback ?: return@registerForActivityResult
        // Multi-select clip data comes first, then a single data URI, then the camera output file.
        // For example, three picked images give a ClipData with 3 items and an array of 3 URIs,
        // while a camera capture that returns no data falls through to cameraImageUri.
        val resultUris = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val clip = data?.clipData
            val uri = data?.data
            when {
                clip != null -> Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                uri != null -> arrayOf(uri)
                cameraImageUri != null -> arrayOf(cameraImageUri!!)
                else -> null
            }
        } else {
            // A cancelled or failed chooser answers null, so the page's file input receives an
            // empty result.
            null
        }
        // The callback is answered first, then both fields are cleared so the next chooser starts
        // fresh.
        callback.onReceiveValue(resultUris)
        filePathCallback = null
        cameraImageUri = null
    }

    /**
     * The chooser is launched whether or not CAMERA was granted; the answer only decides whether
     * the capture option is added.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val params = pendingFileChooserParams ?: return@registerForActivityResult
        // Cleared before launching so a repeated result cannot reuse the same params.
        pendingFileChooserParams = null
        launchFileChooser(params, granted)
    }

    private val recordAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val request = pendingMediaPermissionRequest
        // Taken and cleared first. The request is then either granted every resource it asked for
        // or denied as a whole.
        pendingMediaPermissionRequest = null
        if (granted) {
            request?.grant(request.resources)
        } else {
            request?.deny()
        }
    }

    /**
     * Opens the system create-document dialog with the sanitized name as the suggested title. The
     * returned URI is where pendingDownloadBytes are written.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val data = pendingDownloadBytes
        pendingDownloadBytes = null
        // A dismissed dialog gives a null URI, and the bytes, already cleared, are dropped.
        if (uri == null || data == null) {
            return@registerForActivityResult
        }

        // The write runs on a plain background thread, and both outcome toasts are posted back to
        // the UI thread.
        Thread {
            try {
                contentResolver.openOutputStream(uri)?.use { output ->
                    output.write(data)
                }
                runOnUiThread {
                    Toast.makeText(this, "Saved file", Toast.LENGTH_LONG).show()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Save failed", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Called from the WebViewClient's onPageStarted. It does nothing until onWebViewCreated has
     * built a controller.
     */
    internal fun onMediaPageStarted() {
        backgroundMediaController?.onPageStarted()
    }

    internal fun onMediaPageFinished() {
        backgroundMediaController?.onPageFinished()
    }

    /**
     * Returns true when the URL was handled here (launched, redirected to a fallback, or reported
     * with a toast), which makes shouldOverrideUrlLoading stop the WebView from loading it.
     * Returns false only when shouldOpenOutsideWebView rejects the scheme.
     */
    internal fun openExternalAppUrl(webView: WebView, url: String): Boolean {
        if (!shouldOpenOutsideWebView(url)) {
            return false
        }

        val intent = try {
            // intent: URLs are parsed as full Intent URIs, extras included. Every other accepted
            // scheme becomes a plain VIEW intent on the URL, and both kinds get
            // CATEGORY_BROWSABLE.
            if (url.startsWith("intent:", ignoreCase = true)) {
                // Drop explicit targets so the intent can only reach browsable activities.
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            }
        } catch (error: Exception) {
            // A malformed intent URI still returns true, so the WebView never tries to load the
            // unknown scheme itself.
            Log.w(APP_LOG_TAG, "Unable to parse external app URL: $url", error)
            Toast.makeText(this, "无法打开支付宝，请尝试扫码支付", Toast.LENGTH_LONG).show()
            return true
        }

        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
            if (fallbackUrl?.startsWith("https://", ignoreCase = true) == true) {
                webView.loadUrl(fallbackUrl)
            } else {
                Toast.makeText(this, "未检测到支付宝 APP，请安装后重试或使用扫码支付", Toast.LENGTH_LONG).show()
            }
        } catch (error: SecurityException) {
            // The system refused to start the target, so the failure is logged and reported
            // instead of crashing the navigation.
            Log.w(APP_LOG_TAG, "Android blocked external app URL: $url", error)
            Toast.makeText(this, "无法打开支付宝，请尝试扫码支付", Toast.LENGTH_LONG).show()
        }

        return true
    }

    /**
     * Only audio capture needs the app's RECORD_AUDIO runtime permission, so only requests that
     * include RESOURCE_AUDIO_CAPTURE go through the permission launcher. Any other request, such
     * as video capture alone, is granted at once with the resources it named.
     */
    fun handleMediaPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        if (!resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            request.grant(resources)
            return
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            request.grant(resources)
            return
        }

        // Only one request waits at a time: an older unanswered one is denied before the new one
        // replaces it.
        pendingMediaPermissionRequest?.deny()
        pendingMediaPermissionRequest = request
        recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * WebViewScreen calls onWebViewCreated from its view factory, and the activity keeps that
     * WebView and rebuilds the media controller around it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ZxxTheme {
                WebViewScreen(
                    modifier = Modifier.fillMaxSize(),
                    onWebViewCreated = { webView ->
                        webViewRef = webView
                        backgroundMediaController?.destroy()
                        backgroundMediaController = BackgroundMediaController(webView)
                    }
                )
            }
        }
    }

    /**
     * The scroll unlock is posted 120 ms after resume and reads webViewRef again when it runs.
     */
    override fun onResume() {
        super.onResume()
        backgroundMediaController?.onResume()
        webViewRef?.postDelayed({
            webViewRef?.let(WebView::forceUnlockScroll)
        }, 120L)
    }

    /**
     * The controller is notified before the superclass call here, and after it in onResume.
     */
    override fun onPause() {
        backgroundMediaController?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        backgroundMediaController?.destroy()
        // Nulling the field stops onMediaPageStarted and onMediaPageFinished from reaching a
        // destroyed controller.
        backgroundMediaController = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        val webView = webViewRef
        // Back first walks the WebView's history; only with no history left does the activity
        // handle back normally.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    fun handleFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ) {
        // Any earlier unanswered callback is answered with null before it is replaced, so no
        // chooser is left without a result.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        // Without CAMERA permission the chooser waits for the permission dialog, and
        // cameraPermissionLauncher launches it afterwards with or without the camera option.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingFileChooserParams = params
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        launchFileChooser(params, true)
    }

    /**
     * Wraps the page's own chooser intent in ACTION_CHOOSER and, when includeCamera is true,
     * offers an image-capture intent as an extra entry.
     */
    private fun launchFileChooser(params: WebChromeClient.FileChooserParams, includeCamera: Boolean) {
        val chooserIntent = params.createIntent().apply {
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        val extraIntents = mutableListOf<Intent>()
        if (includeCamera) {
            // A new empty temp JPEG is created in cacheDir for each chooser. Its content URI is
            // remembered so fileChooserLauncher can return it when the camera app sends back no
            // data.
            val imageFile = File.createTempFile("capture_", ".jpg", cacheDir)
            // The authority "$packageName.fileprovider" must match a FileProvider declared for the
            // app, or getUriForFile throws IllegalArgumentException.
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                imageFile
            )

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                // These grants let the camera app write into, and read, the app-owned file through
                // the content URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            extraIntents.add(cameraIntent)
        }

        val finalIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, chooserIntent)
            // EXTRA_INITIAL_INTENTS is set only when there is at least one extra option.
            if (extraIntents.isNotEmpty()) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
            }
        }

        fileChooserLauncher.launch(finalIntent)
    }

    fun enqueueDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String
    ) {
        // data: URLs are decoded in-process and saved through the create-document dialog. Every
        // other URL goes to DownloadManager, which fetches it itself.
        if (url.startsWith("data:", ignoreCase = true)) {
            saveDataUrlToDownloads(url, guessFilename(contentDisposition, mimeType))
            return
        }

        // The name comes from the URL, Content-Disposition and MIME type. It is also used as the
        // notification title and as the file name under Downloads/xiaowu.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            addRequestHeader("User-Agent", userAgent)
            // The WebView's cookies for this URL and its user agent are attached, because
            // DownloadManager makes its own request outside the WebView session.
            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrEmpty()) {
                addRequestHeader("Cookie", cookies)
            }
            setTitle(fileName)
            setDescription("Downloading file...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "xiaowu/$fileName"
            )
            // The download may run on metered and on roaming networks.
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        Toast.makeText(this, "Downloading to Downloads/xiaowu/$fileName", Toast.LENGTH_LONG).show()
    }

    fun handleBlobDownload(
        webView: WebView,
        url: String,
        contentDisposition: String,
        mimeType: String
    ) {
        // blob: URLs can only be read inside the page, so the fetch runs there and the bytes
        // return through AndroidBridge.onBlobDownload.
        val filename = guessFilename(contentDisposition, mimeType)
        val script = buildBlobFetchScript(url, filename)
        webView.evaluateJavascript(script, null)
    }

    /**
     * Passes the literal "blob" as the URL, so only Content-Disposition and the MIME type can
     * supply a real name. If the result is blank or exactly "blob", the name becomes
     * download_<millis> plus .png, .jpg or .pdf for those types. For example, image/jpg gives
     * download_<millis>.jpg, and any other type gets no extension.
     */
    private fun guessFilename(contentDisposition: String, mimeType: String): String {
        val raw = URLUtil.guessFileName("blob", contentDisposition, mimeType)
        if (raw.isNullOrBlank() || raw == "blob") {
            val extension = when (mimeType.lowercase()) {
                "image/png" -> ".png"
                "image/jpeg", "image/jpg" -> ".jpg"
                "application/pdf" -> ".pdf"
                else -> ""
            }
            return "download_${System.currentTimeMillis()}$extension"
        }
        return raw
    }

    // Fetches the blob inside the page and hands it back as base64 through the JS bridge.
    private fun buildBlobFetchScript(url: String, filename: String): String {
        // JSONObject.quote wraps and escapes each value as a double-quoted string literal, so the
        // URL and name enter the script as string data, not as script text.
        val safeUrl = JSONObject.quote(url)
        val safeFilename = JSONObject.quote(filename)
        // FileReader yields a data URL, and splitting it at the comma keeps only the base64 part.
        // Any fetch failure calls the bridge with empty strings, which saveBlobToDownloads reports
        // as "Download failed".
        return """
            (function() {
              fetch($safeUrl).then(function(response) {
                return response.blob();
              }).then(function(blob) {
                var reader = new FileReader();
                reader.onloadend = function() {
                  var dataUrl = reader.result || '';
                  var base64 = dataUrl.toString().split(',')[1] || '';
                  AndroidBridge.onBlobDownload(base64, blob.type || '', $safeFilename);
                };
                reader.readAsDataURL(blob);
              }).catch(function() {
                AndroidBridge.onBlobDownload('', '', $safeFilename);
              });
            })();
        """.trimIndent()
    }

    private fun saveBlobToDownloads(base64: String, mimeType: String, filename: String) {
        // A blank payload marks a failed in-page fetch. The toast is posted to the UI thread
        // because this runs on the bridge thread.
        if (base64.isBlank()) {
            runOnUiThread {
                Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
            }
            return
        }
        // The decoded bytes go to saveBytesToDownloads, which opens the create-document dialog.
        val decoded = Base64.decode(base64, Base64.DEFAULT)
        val safeFilename = filename.ifBlank {
            "download_${System.currentTimeMillis()}"
        }
        saveBytesToDownloads(decoded, safeFilename)
    }

    private fun saveDataUrlToDownloads(dataUrl: String, filename: String) {
        // A non-data or non-base64 URL, or an undecodable payload, ends with a "Save failed"
        // toast. A blank name falls back to download_<millis>.png.
        val decoded = decodeDataUrl(dataUrl) ?: run {
            runOnUiThread {
                Toast.makeText(this, "Save failed", Toast.LENGTH_LONG).show()
            }
            return
        }
        saveBytesToDownloads(decoded, filename.ifBlank { "download_${System.currentTimeMillis()}.png" })
    }

    private fun saveBytesToDownloads(data: ByteArray, filename: String) {
        val safeFilename = sanitizeFilename(filename)
        // The bytes are parked before the dialog opens and are picked up by
        // createDocumentLauncher. The launch is posted to the UI thread because callers may be on
        // the bridge thread.
        pendingDownloadBytes = data
        runOnUiThread {
            createDocumentLauncher.launch(safeFilename)
        }
    }

    /**
     * Decoding runs on the caller's thread, the file write and URI creation run on a new thread,
     * and the chooser starts on the UI thread. The file is shared as image/png from cacheDir under
     * the sanitized name (default xiaowu-poster.png), replacing any file with the same name.
     */
    private fun shareDataUrl(dataUrl: String, filename: String, title: String, text: String) {
        val decoded = decodeDataUrl(dataUrl) ?: run {
            runOnUiThread {
                Toast.makeText(this, "Share failed", Toast.LENGTH_LONG).show()
            }
            return
        }

        Thread {
            try {
                val safeFilename = sanitizeFilename(filename.ifBlank { "xiaowu-poster.png" })
                val imageFile = File(cacheDir, safeFilename)
                imageFile.writeBytes(decoded)
                val uri = FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    imageFile
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_TITLE, title)
                    putExtra(Intent.EXTRA_TEXT, text)
                    // The read grant lets the receiving app open the FileProvider URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runOnUiThread {
                    // A blank title falls back to a default chooser title.
                    startActivity(Intent.createChooser(shareIntent, title.ifBlank { "分享图片" }))
                }
            } catch (error: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "Share failed", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // Only base64 data URLs are supported; anything else yields null.
    private fun decodeDataUrl(dataUrl: String): ByteArray? {
        // "data:image/png;base64,<payload>" splits at the first comma into the metadata
        // "data:image/png;base64" and the payload. "data:text/plain,hi" is rejected because its
        // metadata lacks ;base64.
        val comma = dataUrl.indexOf(',')
        if (!dataUrl.startsWith("data:", ignoreCase = true) || comma < 0) {
            return null
        }
        val metadata = dataUrl.substring(0, comma)
        if (!metadata.contains(";base64", ignoreCase = true)) {
            return null
        }
        val payload = dataUrl.substring(comma + 1)
        // Base64.decode throws IllegalArgumentException on bad input, and runCatching turns that
        // into null.
        return runCatching { Base64.decode(payload, Base64.DEFAULT) }.getOrNull()
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore and keeps at most 120 characters. For
     * example, "a/b:c.png" becomes "a_b_c.png", and a 150-character name loses its last 30
     * characters, extension included. A blank name becomes download_<millis> with no extension.
     */
    private fun sanitizeFilename(filename: String): String {
        val fallback = "download_${System.currentTimeMillis()}"
        val candidate = filename.ifBlank { fallback }
        return candidate
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .take(120)
            .ifBlank { fallback }
    }

    inner class BlobDownloadBridge {
        @JavascriptInterface
        fun onBlobDownload(base64: String, mimeType: String, filename: String) {
            saveBlobToDownloads(base64, mimeType, filename)
        }

        @JavascriptInterface
        fun onDataUrlDownload(dataUrl: String, filename: String) {
            saveDataUrlToDownloads(dataUrl, filename)
        }

        @JavascriptInterface
        fun shareDataUrl(dataUrl: String, filename: String, title: String, text: String) {
            // Qualified with this@MainActivity, because an unqualified call would resolve to this
            // bridge method and call itself.
            this@MainActivity.shareDataUrl(dataUrl, filename, title, text)
        }
    }
}

private const val APP_LOG_TAG = "ZxxWebView"
/**
 * Initial value of currentUrl, which is both the first page loaded and the one retryPage reloads.
 */
private const val START_URL = "https://portal.example"
/**
 * Delay before the single automatic reload after a host-lookup failure.
 */
private const val AUTO_RETRY_DELAY_MS = 1_500L

fun shouldOpenOutsideWebView(url: String): Boolean {
    val scheme = url.substringBefore(':', "").lowercase()
    return scheme == "intent" || scheme == "alipays" || scheme == "alipayqr"
}

/**
 * Sets overflow, touch-action and position as inline styles on <html> and <body>, overriding page
 * styles that stop scrolling. Errors inside the page are swallowed by the script's own try/catch.
 * It runs after each page finishes loading and after resume.
 */
fun WebView.forceUnlockScroll() {
    val js = """
        (function () {
          try {
            var html = document.documentElement;
            var body = document.body;
            if (html) {
              html.style.overflowY = 'auto';
              html.style.overflow = 'auto';
              html.style.touchAction = 'auto';
              html.style.position = 'static';
            }
            if (body) {
              body.style.overflowY = 'auto';
              body.style.overflow = 'auto';
              body.style.touchAction = 'auto';
              body.style.position = 'static';
              body.style.webkitOverflowScrolling = 'touch';
            }
          } catch (e) {}
        })();
    """.trimIndent()
    evaluateJavascript(js, null)
}

/**
 * Ready means an active network exists and reports both INTERNET and VALIDATED. A connected
 * network that is not yet validated counts as not ready.
 */
private fun isNetworkReady(connectivityManager: ConnectivityManager): Boolean {
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * Host-lookup, connect and timeout codes get their own message plus a retry hint chosen by
 * waitingForNetworkRecovery. Any other or null code returns fallbackMessage unchanged, with no
 * hint. For example, ERROR_TIMEOUT with true gives the timeout text followed by the auto-retry
 * hint.
 */
private fun buildLoadErrorMessage(
    errorCode: Int?,
    fallbackMessage: String,
    waitingForNetworkRecovery: Boolean
): String {
    val retryHint = if (waitingForNetworkRecovery) "网络恢复后会自动重试。" else "请点击“重新加载”重试。"
    return when (errorCode) {
        WebViewClient.ERROR_HOST_LOOKUP ->
            "域名解析失败，可能是设备 DNS 或当前网络异常。$retryHint"

        WebViewClient.ERROR_CONNECT ->
            "无法连接服务器，可能是当前网络不稳定。$retryHint"

        WebViewClient.ERROR_TIMEOUT ->
            "连接超时，服务器响应较慢或网络较差。$retryHint"

        else -> fallbackMessage
    }
}

/**
 * Draws the WebView with an error overlay on top. Loading and error state are Compose state
 * written from the WebView's client callbacks.
 */
@Composable
fun WebViewScreen(
    modifier: Modifier = Modifier,
    onWebViewCreated: (WebView) -> Unit = {}
) {
    val context = LocalContext.current
    val connectivityManager = remember(context) {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    var isLoading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var currentUrl by remember { mutableStateOf(START_URL) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Allows one cache-clearing reload for a missing static chunk; only retryPage resets it.
    var didRecoverFromChunkError by remember { mutableStateOf(false) }
    // Last main-frame network error code, used only to decide whether the DNS hint is shown. HTTP
    // errors set it to null.
    var lastMainFrameErrorCode by remember { mutableStateOf<Int?>(null) }
    // True while the network callback should reload the page once a validated network appears.
    var pendingReloadOnNetworkRecovery by remember { mutableStateOf(false) }
    // Limits the silent host-lookup reload to one per load. onPageFinished and retryPage re-arm
    // it.
    var didAutoRetryAfterHostLookup by remember { mutableStateOf(false) }

    // Remembered once, yet it reads the delegated state when called, so it always sees current
    // values. It resets every error and retry flag, clears the WebView cache including disk files,
    // and reloads currentUrl.
    val retryPage: () -> Unit = remember {
        {
            didRecoverFromChunkError = false
            didAutoRetryAfterHostLookup = false
            pendingReloadOnNetworkRecovery = false
            lastMainFrameErrorCode = null
            hasError = false
            errorMessage = ""
            isLoading = true
            webView?.run {
                stopLoading()
                clearCache(true)
                loadUrl(currentUrl)
            }
        }
    }

    // Keyed on the pending flag and the WebView, so the callback is unregistered and registered
    // again whenever either changes.
    DisposableEffect(connectivityManager, pendingReloadOnNetworkRecovery, webView) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable re-checks readiness on the active network. The post runs retryPage on
            // the WebView's thread, because network callbacks arrive on another thread.
            override fun onAvailable(network: Network) {
                if (pendingReloadOnNetworkRecovery && isNetworkReady(connectivityManager)) {
                    webView?.post { retryPage() }
                }
            }

            // Reloads when the default network reports VALIDATED while a reload is pending.
            // retryPage clears the flag, so later capability changes do nothing.
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                if (
                    pendingReloadOnNetworkRecovery &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    webView?.post { retryPage() }
                }
            }
        }
        // A default-network callback, so it follows whichever network the system is currently
        // using.
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

    // Only the top and horizontal system-bar insets are padded. imePadding moves the content above
    // the keyboard.
    Box(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .imePadding()
    ) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A transparent background lets the Compose surface behind show through until
                    // the page paints.
                    setBackgroundColor(Color.TRANSPARENT)
                    (ctx as? MainActivity)?.let { activity ->
                        addJavascriptInterface(activity.BlobDownloadBridge(), "AndroidBridge")
                    }

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?
                        ): Boolean {
                            // Returning false leaves the load to the WebView; true comes only from
                            // openExternalAppUrl when it handled the URL itself.
                            val currentWebView = view ?: return false
                            val url = request?.url?.toString() ?: return false
                            val activity = (currentWebView.context as? MainActivity) ?: return false
                            return activity.openExternalAppUrl(currentWebView, url)
                        }

                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            (view?.context as? MainActivity)?.onMediaPageStarted()
                            // A new navigation clears any shown error and hides the DNS hint.
                            isLoading = true
                            hasError = false
                            errorMessage = ""
                            lastMainFrameErrorCode = null
                            super.onPageStarted(view, url, favicon)
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            (view?.context as? MainActivity)?.onMediaPageFinished()
                            // A finished load clears the pending network reload and re-arms the
                            // host-lookup retry, but leaves didRecoverFromChunkError set. The
                            // scroll unlock runs 80 ms later.
                            isLoading = false
                            hasError = false
                            pendingReloadOnNetworkRecovery = false
                            didAutoRetryAfterHostLookup = false
                            view?.postDelayed({ view.forceUnlockScroll() }, 80)
                        }

                        override fun onReceivedHttpError(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?,
                            errorResponse: android.webkit.WebResourceResponse?
                        ) {
                            // Only main-frame HTTP errors change the screen; subresource errors
                            // are ignored.
                            if (request?.isForMainFrame == true && errorResponse != null) {
                                val statusCode = errorResponse.statusCode
                                val url = request.url?.toString() ?: return
                                val isChunkLoadError = url.contains("/_next/static/")
                                // A 404 or 410 on a URL containing /_next/static/ gets one
                                // cache-clearing reload. A second such error, or for example a
                                // 500, shows "HTTP 500" style text instead.
                                if ((statusCode == 404 || statusCode == 410) && isChunkLoadError && !didRecoverFromChunkError) {
                                    didRecoverFromChunkError = true
                                    view?.post {
                                        view.clearCache(true)
                                        view.reload()
                                    }
                                } else {
                                    isLoading = false
                                    hasError = true
                                    // Null keeps the DNS hint hidden for HTTP errors.
                                    lastMainFrameErrorCode = null
                                    errorMessage = "HTTP $statusCode"
                                }
                            }
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?,
                            error: android.webkit.WebResourceError?
                        ) {
                            if (request?.isForMainFrame == true) {
                                val failedUrl = request.url?.toString()
                                val errorCode = error?.errorCode
                                val description = error?.description?.toString().orEmpty()
                                // These three codes may clear up on their own, so they leave a
                                // reload pending for the network callback.
                                val shouldRetry =
                                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                                        errorCode == WebViewClient.ERROR_CONNECT ||
                                        errorCode == WebViewClient.ERROR_TIMEOUT
                                Log.w(
                                    APP_LOG_TAG,
                                    "Main frame load failed. code=$errorCode desc=$description url=$failedUrl"
                                )
                                // On the first host-lookup failure no error screen appears: the
                                // page reloads after AUTO_RETRY_DELAY_MS and the network callback
                                // is armed as well. A second failure before any page finishes
                                // falls through to the error screen.
                                if (
                                    errorCode == WebViewClient.ERROR_HOST_LOOKUP &&
                                    !didAutoRetryAfterHostLookup
                                ) {
                                    didAutoRetryAfterHostLookup = true
                                    pendingReloadOnNetworkRecovery = true
                                    view?.postDelayed({
                                        view.clearCache(true)
                                        view.reload()
                                    }, AUTO_RETRY_DELAY_MS)
                                    return
                                }
                                // For example, ERROR_CONNECT shows the connect text with the
                                // auto-retry hint and leaves a reload pending. A code outside the
                                // three shows only the description, or "Unknown error", and leaves
                                // nothing pending.
                                isLoading = false
                                hasError = true
                                lastMainFrameErrorCode = errorCode
                                pendingReloadOnNetworkRecovery = shouldRetry
                                errorMessage = buildLoadErrorMessage(
                                    errorCode = errorCode,
                                    fallbackMessage = description.ifBlank { "Unknown error" },
                                    waitingForNetworkRecovery = shouldRetry
                                )
                            }
                        }
                    }

                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            // Reaching 100% progress also ends the loading state, alongside
                            // onPageFinished.
                            if (newProgress == 100) isLoading = false
                        }

                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>,
                            fileChooserParams: FileChooserParams
                        ): Boolean {
                            // Returning true commits to answering filePathCallback. False, when
                            // the context is not MainActivity, lets the WebView cancel the chooser
                            // itself.
                            val activity = webView?.context as? MainActivity ?: return false
                            activity.handleFileChooser(filePathCallback, fileChooserParams)
                            return true
                        }

                        override fun onPermissionRequest(request: PermissionRequest?) {
                            // Without the activity there is no way to ask for permissions, so the
                            // request is denied.
                            val activity = ctx as? MainActivity
                            if (activity != null && request != null) {
                                activity.handleMediaPermissionRequest(request)
                            } else {
                                request?.deny()
                            }
                        }

                        override fun onJsAlert(
                            view: WebView?,
                            url: String?,
                            message: String?,
                            result: android.webkit.JsResult?
                        ): Boolean {
                            // A native dialog replaces the WebView default, and returning true
                            // tells WebView the result will be answered. Dismissing with back or
                            // by tapping outside cancels it.
                            android.app.AlertDialog.Builder(ctx)
                                .setTitle("提示")
                                .setMessage(message)
                                .setPositiveButton("确定") { _, _ ->
                                    result?.confirm()
                                }
                                .setOnCancelListener {
                                    result?.cancel()
                                }
                                .show()
                            return true
                        }

                        override fun onJsConfirm(
                            view: WebView?,
                            url: String?,
                            message: String?,
                            result: android.webkit.JsResult?
                        ): Boolean {
                            // OK confirms; Cancel or dismissing cancels, so the page's confirm()
                            // returns false in both of those cases.
                            android.app.AlertDialog.Builder(ctx)
                                .setTitle("确认")
                                .setMessage(message)
                                .setPositiveButton("确定") { _, _ ->
                                    result?.confirm()
                                }
                                .setNegativeButton("取消") { _, _ ->
                                    result?.cancel()
                                }
                                .setOnCancelListener {
                                    result?.cancel()
                                }
                                .show()
                            return true
                        }

                        override fun onJsPrompt(
                            view: WebView?,
                            url: String?,
                            message: String?,
                            defaultValue: String?,
                            result: android.webkit.JsPromptResult?
                        ): Boolean {
                            // The field is prefilled with the page's default value. OK passes its
                            // text to prompt(), and cancel makes prompt() return null.
                            val input = EditText(ctx).apply {
                                setText(defaultValue)
                            }
                            android.app.AlertDialog.Builder(ctx)
                                .setTitle("输入")
                                .setMessage(message)
                                .setView(input)
                                .setPositiveButton("确定") { _, _ ->
                                    result?.confirm(input.text.toString())
                                }
                                .setNegativeButton("取消") { _, _ ->
                                    result?.cancel()
                                }
                                .setOnCancelListener {
                                    result?.cancel()
                                }
                                .show()
                            return true
                        }
                    }

                    // blob: URLs go through the in-page fetch. All others, data: URLs included, go
                    // to enqueueDownload, which separates data: URLs itself.
                    setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                        val activity = ctx as? MainActivity ?: return@setDownloadListener
                        if (url.startsWith("blob:")) {
                            activity.handleBlobDownload(this, url, contentDisposition, mimetype)
                            return@setDownloadListener
                        }
                        activity.enqueueDownload(url, userAgent, contentDisposition, mimetype)
                    }

                    // JavaScript and DOM storage are on, and LOAD_NO_CACHE makes loads skip the
                    // HTTP cache. Zoom is off and textZoom is fixed at 100, so the system font
                    // scale does not resize the page. Media may play without a user gesture.
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        textZoom = 100
                        mediaPlaybackRequiresUserGesture = false
                        allowFileAccess = true
                        allowContentAccess = true
                        mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    }

                    // Cookies, third-party ones included for this WebView, are accepted, so the
                    // session persists and enqueueDownload can forward it.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                    // The state and the activity receive the WebView before the first load, so
                    // retryPage and the network callback can reach it.
                    webView = this
                    onWebViewCreated(this)
                    loadUrl(currentUrl)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                webView = view
            }
        )

        // Read so this scope recomposes when the loading state changes.
        isLoading

        // The overlay is composed after the AndroidView in the same Box, so it covers the WebView
        // while hasError is true.
        if (hasError) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .imePadding(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "加载失败",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "错误信息: $errorMessage",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The extra DNS hint appears only after a host-lookup failure.
                    if (lastMainFrameErrorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "如果重启设备后恢复，通常说明问题出在系统 DNS 或 WebView 网络栈，而不是页面本身。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // Reuses retryPage, which resets all retry state before reloading.
                    Button(
                        onClick = retryPage
                    ) {
                        Text("重新加载")
                    }
                }
            }
        }
    }

}

/**
 * Renders only the theme, with an empty content block.
 */
@Preview(showBackground = true)
@Composable
fun WebViewScreenPreview() {
    ZxxTheme {
    }
}
