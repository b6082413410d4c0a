/*
 * Checks how the activity handles the back key and links that leave the WebView. Back goes back in
 * the WebView while it can, and finishes the activity otherwise. Pay-app schemes and intent: URLs
 * start other apps, and when no app can take them the fallback URL or a toast is used. Ordinary
 * https links stay in the WebView.
 */
package com.zendatra.zxx

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Sends both down and up events, as a real key press does, then runs pending main-thread
     * tasks.
     */
    private fun pressBack(app: Launched) {
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        app.idle()
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val app = Launched()
        shadowOf(app.webView).setCanGoBack(true)
        pressBack(app)
        // With history, back calls goBack once and the activity stays open.
        assertEquals(1, shadowOf(app.webView).goBackInvocations)
        assertFalse(app.activity.isFinishing)

        shadowOf(app.webView).setCanGoBack(false)
        pressBack(app)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun payAppAndIntentLinksLeaveTheWebView() {
        val app = Launched()
        val client = shadowOf(app.webView).webViewClient
        val started = shadowOf(app.activity)

        // Returning true means the WebView does not load the URL; the app starts a browsable VIEW
        // intent itself.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("alipays://platformapi/startapp?appId=1")))
        val payApp = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, payApp.action)
        assertTrue(payApp.hasCategory(Intent.CATEGORY_BROWSABLE))

        val intentUrl = "intent://pay#Intent;scheme=alipays;component=com.pay/.Main;" +
            "S.browser_fallback_url=https%3A%2F%2Fpay.example%2Fweb;end"
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request(intentUrl)))
        val external = started.nextStartedActivity
        // The component and selector named in the intent: URL are removed, so the system picks the
        // app.
        assertNull(external.component)
        assertNull(external.selector)
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE))

        // From here, starting an activity that nothing resolves fails, so the app falls back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request(intentUrl)))
        // The fallback URL is percent-decoded and loaded in the WebView.
        assertEquals("https://pay.example/web", shadowOf(app.webView).lastLoadedUrl)
        // A pay-app scheme with no installed handler is still consumed, and a toast tells the
        // user.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("alipayqr://platformapi/scan")))
        assertEquals("未检测到支付宝 APP，请安装后重试或使用扫码支付", ShadowToast.getTextOfLatestToast())

        assertFalse(client.shouldOverrideUrlLoading(app.webView, request("https://portal.example/next")))
    }
}
