package com.zendatra.zxx

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import com.zendatra.zxx.ui.theme.ZxxTheme
import org.json.JSONObject
import java.io.File

class MainActivity : ComponentActivity() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraImageUri: Uri? = null
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null
    private var pendingDownloadBytes: ByteArray? = null
    private var pendingMediaPermissionRequest: PermissionRequest? = null
    private var webViewRef: WebView? = null
    private var backgroundMediaController: BackgroundMediaController? = null

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback ?: return@registerForActivityResult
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
            null
        }
        callback.onReceiveValue(resultUris)
        filePathCallback = null
        cameraImageUri = null
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val params = pendingFileChooserParams ?: return@registerForActivityResult
        pendingFileChooserParams = null
        launchFileChooser(params, granted)
    }

    private val recordAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val request = pendingMediaPermissionRequest
        pendingMediaPermissionRequest = null
        if (granted) {
            request?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            request?.deny()
        }
    }

    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val data = pendingDownloadBytes
        if (uri == null || data == null) {
            pendingDownloadBytes = null
            return@registerForActivityResult
        }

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
            } finally {
                pendingDownloadBytes = null
            }
        }.start()
    }

    internal fun onMediaPageStarted() {
        backgroundMediaController?.onPageStarted()
    }

    internal fun onMediaPageFinished() {
        backgroundMediaController?.onPageFinished()
    }

    internal fun openExternalAppUrl(webView: WebView, url: String): Boolean {
        if (!shouldOpenOutsideWebView(url)) {
            return false
        }

        val intent = try {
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
            Log.w("ZxxWebView", "Unable to parse external app URL: $url", error)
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
            Log.w("ZxxWebView", "Android blocked external app URL: $url", error)
            Toast.makeText(this, "无法打开支付宝，请尝试扫码支付", Toast.LENGTH_LONG).show()
        }

        return true
    }

    fun handleMediaPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        if (!resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            request.grant(resources)
            return
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            return
        }

        pendingMediaPermissionRequest?.deny()
        pendingMediaPermissionRequest = request
        recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ZxxTheme {
                WebViewScreen(
                    modifier = Modifier.fillMaxSize(),
                    onWebViewReady = { webView ->
                        webViewRef = webView
                        backgroundMediaController?.destroy()
                        backgroundMediaController = BackgroundMediaController(webView)
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        backgroundMediaController?.onResume()
        webViewRef?.postDelayed({
            webViewRef?.let(::forceUnlockScroll)
        }, 120L)
    }

    override fun onPause() {
        backgroundMediaController?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        backgroundMediaController?.destroy()
        backgroundMediaController = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        val webView = webViewRef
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
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingFileChooserParams = params
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        launchFileChooser(params, true)
    }

    private fun launchFileChooser(params: WebChromeClient.FileChooserParams, includeCamera: Boolean) {
        val chooserIntent = params.createIntent().apply {
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        val extraIntents = mutableListOf<Intent>()
        if (includeCamera) {
            val imageFile = File.createTempFile("capture_", ".jpg", cacheDir)
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                imageFile
            )

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            extraIntents.add(cameraIntent)
        }

        val finalIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, chooserIntent)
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
        if (url.startsWith("data:", ignoreCase = true)) {
            saveDataUrlToDownloads(url, guessFilename(contentDisposition, mimeType))
            return
        }

        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            addRequestHeader("User-Agent", userAgent)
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
        val filename = guessFilename(contentDisposition, mimeType)
        val script = buildBlobFetchScript(url, filename)
        webView.evaluateJavascript(script, null)
    }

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
        val safeUrl = JSONObject.quote(url)
        val safeFilename = JSONObject.quote(filename)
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
        if (base64.isBlank()) {
            runOnUiThread {
                Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show()
            }
            return
        }
        val decoded = Base64.decode(base64, Base64.DEFAULT)
        val safeFilename = filename.ifBlank {
            "download_${System.currentTimeMillis()}"
        }
        saveBytesToDownloads(decoded, safeFilename)
    }

    private fun saveDataUrlToDownloads(dataUrl: String, filename: String) {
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
        pendingDownloadBytes = data
        runOnUiThread {
            createDocumentLauncher.launch(safeFilename)
        }
    }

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
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runOnUiThread {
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
        val comma = dataUrl.indexOf(',')
        if (!dataUrl.startsWith("data:", ignoreCase = true) || comma < 0) {
            return null
        }
        val metadata = dataUrl.substring(0, comma)
        if (!metadata.contains(";base64", ignoreCase = true)) {
            return null
        }
        val payload = dataUrl.substring(comma + 1)
        return runCatching { Base64.decode(payload, Base64.DEFAULT) }.getOrNull()
    }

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
            this@MainActivity.shareDataUrl(dataUrl, filename, title, text)
        }
    }
}
