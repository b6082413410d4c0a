package com.zendatra.zxx

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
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

import com.zendatra.zxx.ui.theme.ZxxTheme

private const val APP_LOG_TAG = "ZxxWebView"
private const val START_URL = "https://portal.example"
private const val AUTO_RETRY_DELAY_MS = 1_500L

fun shouldOpenOutsideWebView(url: String): Boolean {
    val scheme = url.substringBefore(':', "").lowercase()
    return scheme == "intent" || scheme == "alipays" || scheme == "alipayqr"
}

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

private fun isNetworkReady(connectivityManager: ConnectivityManager): Boolean {
    val activeNetwork = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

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
    var didRecoverFromChunkError by remember { mutableStateOf(false) }
    var lastMainFrameErrorCode by remember { mutableStateOf<Int?>(null) }
    var pendingReloadOnNetworkRecovery by remember { mutableStateOf(false) }
    var didAutoRetryAfterHostLookup by remember { mutableStateOf(false) }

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

    DisposableEffect(connectivityManager, pendingReloadOnNetworkRecovery, webView) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (pendingReloadOnNetworkRecovery && isNetworkReady(connectivityManager)) {
                    webView?.post { retryPage() }
                }
            }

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
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }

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
                    setBackgroundColor(0x00000000)
                    (ctx as? MainActivity)?.let { activity ->
                        addJavascriptInterface(activity.BlobDownloadBridge(), "AndroidBridge")
                    }

                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?
                        ): Boolean {
                            val currentWebView = view ?: return false
                            val url = request?.url?.toString() ?: return false
                            val activity = (currentWebView.context as? MainActivity) ?: return false
                            return activity.openExternalAppUrl(currentWebView, url)
                        }

                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            (view?.context as? MainActivity)?.onMediaPageStarted()
                            isLoading = true
                            hasError = false
                            errorMessage = ""
                            lastMainFrameErrorCode = null
                            super.onPageStarted(view, url, favicon)
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            (view?.context as? MainActivity)?.onMediaPageFinished()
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
                            if (request?.isForMainFrame == true && errorResponse != null) {
                                val statusCode = errorResponse.statusCode
                                val url = request?.url?.toString() ?: return
                                val isChunkLoadError = url.contains("/_next/static/")
                                if ((statusCode == 404 || statusCode == 410) && isChunkLoadError && !didRecoverFromChunkError) {
                                    didRecoverFromChunkError = true
                                    view?.post {
                                        view.clearCache(true)
                                        view.reload()
                                    }
                                } else {
                                    isLoading = false
                                    hasError = true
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
                                val shouldRetry =
                                    errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                                        errorCode == WebViewClient.ERROR_CONNECT ||
                                        errorCode == WebViewClient.ERROR_TIMEOUT
                                Log.w(
                                    APP_LOG_TAG,
                                    "Main frame load failed. code=$errorCode desc=$description url=$failedUrl"
                                )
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
                            if (newProgress == 100) isLoading = false
                        }

                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>,
                            fileChooserParams: FileChooserParams
                        ): Boolean {
                            val activity = webView?.context as? MainActivity ?: return false
                            activity.handleFileChooser(filePathCallback, fileChooserParams)
                            return true
                        }

                        override fun onPermissionRequest(request: PermissionRequest?) {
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

                    setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                        val activity = ctx as? MainActivity ?: return@setDownloadListener
                        if (url.startsWith("blob:")) {
                            activity.handleBlobDownload(this, url, contentDisposition, mimetype)
                            return@setDownloadListener
                        }
                        activity.enqueueDownload(url, userAgent, contentDisposition, mimetype)
                    }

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

                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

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
                    if (lastMainFrameErrorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "如果重启设备后恢复，通常说明问题出在系统 DNS 或 WebView 网络栈，而不是页面本身。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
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

@Preview(showBackground = true)
@Composable
fun WebViewScreenPreview() {
    ZxxTheme {
    }
}
