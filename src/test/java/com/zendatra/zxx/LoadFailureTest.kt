/*
 * Feeds load errors and HTTP errors to the WebView client and reads the Compose screen to see what
 * the app does with them. A first host-lookup failure is retried quietly after a delay. A repeat
 * failure, a connect error, a timeout or a server error shows the error screen with a matching
 * message. The screen clears when the network is validated again or when the retry button is
 * pressed, and both reload the portal. A missing _next chunk clears the cache and reloads, but
 * only once.
 */
package com.zendatra.zxx

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadFailureTest {
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net::failed"
    }

    /**
     * The request is for the main frame, so the error counts as a failure of the page.
     */
    private fun Launched.fail(code: Int) {
        shadowOf(webView).webViewClient.onReceivedError(webView, request("https://portal.example"), error(code))
        idle()
    }

    private fun Launched.httpError(url: String, status: Int) {
        val response = WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null)
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, request(url), response)
        idle()
    }

    @Test
    fun hostLookupFailureRetriesOnceThenShowsTheErrorScreen() {
        val app = Launched()
        // A first host-lookup failure shows no error screen; a reload is scheduled instead.
        app.fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertFalse("加载失败" in app.texts())
        // Moving the clock 1.5 s forward runs the delayed reload exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(1, shadowOf(app.webView).reloadInvocations)

        // The same failure right after the retry now shows the error screen.
        app.fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertTrue("加载失败" in app.texts())
        assertTrue("错误信息: 域名解析失败，可能是设备 DNS 或当前网络异常。网络恢复后会自动重试。" in app.texts())
        assertTrue(app.texts().any { it.startsWith("如果重启设备后恢复") })

        // The network comes back: the pending load is tried again.
        app.webView.loadUrl("https://portal.example/elsewhere")
        val connectivity = app.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Each registered network callback is told the network is validated, as the system does
        // when it comes back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), validated) }
        app.idle()
        // The reload goes to the portal URL, not to the page the WebView had moved on to.
        assertEquals("https://portal.example", shadowOf(app.webView).lastLoadedUrl)
        assertFalse("加载失败" in app.texts())
    }

    @Test
    fun errorScreenNamesTheFailureAndRetryReloadsThePortal() {
        val app = Launched()
        app.fail(WebViewClient.ERROR_CONNECT)
        assertTrue("错误信息: 无法连接服务器，可能是当前网络不稳定。网络恢复后会自动重试。" in app.texts())
        app.fail(WebViewClient.ERROR_TIMEOUT)
        assertTrue("错误信息: 连接超时，服务器响应较慢或网络较差。网络恢复后会自动重试。" in app.texts())
        app.httpError("https://portal.example", 500)
        assertTrue("错误信息: HTTP 500" in app.texts())

        app.webView.loadUrl("https://portal.example/elsewhere")
        // The retry button likewise loads the portal rather than the current URL, and hides the
        // error screen.
        app.click("重新加载")
        assertEquals("https://portal.example", shadowOf(app.webView).lastLoadedUrl)
        assertFalse("加载失败" in app.texts())
    }

    @Test
    fun missingNextChunkClearsTheCacheAndReloadsOnce() {
        val app = Launched()
        val chunk = "https://portal.example/_next/static/chunks/app.js"
        // A 404 on a _next static chunk clears the cache and reloads once, with no error screen.
        app.httpError(chunk, 404)
        assertTrue(shadowOf(app.webView).wasClearCacheCalled())
        assertEquals(1, shadowOf(app.webView).reloadInvocations)
        assertFalse("加载失败" in app.texts())

        // A second missing chunk is not reloaded again; it shows its HTTP status instead.
        app.httpError(chunk, 410)
        assertEquals(1, shadowOf(app.webView).reloadInvocations)
        assertTrue("错误信息: HTTP 410" in app.texts())
    }
}
