/*
 * Checks that launching the activity loads the portal in a WebView with JavaScript, DOM storage
 * and cookies on, and the "AndroidBridge" interface added.
 */
package com.zendatra.zxx

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchOpensThePortalInAFullScreenWebView() {
        val app = Launched()
        val webView = shadowOf(app.webView)
        assertEquals("https://portal.example", webView.lastLoadedUrl)
        assertTrue(app.webView.settings.javaScriptEnabled)
        assertTrue(app.webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(webView.getJavascriptInterface("AndroidBridge"))
    }
}
