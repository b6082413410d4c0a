/*
 * Checks the scripts that the app runs in the page at points in the activity's life. Scroll is
 * unlocked after a page finishes and again after resume, each after a short delay. The media pause
 * script runs on pause and again on page start or finish while the app is in the background.
 * Resume runs the play script, and nothing is evaluated once the activity is destroyed.
 */
package com.zendatra.zxx

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageScriptTest {
    /**
     * Before any script has run, the last script is null; orEmpty turns that into an empty string.
     */
    private fun Launched.lastScript() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    /**
     * Moves the main looper's clock forward, which runs any delayed posts that fall due.
     */
    private fun Launched.wait(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets Compose finish its frames after a paused or destroyed activity, or later tests' screens stop following state. */
    @After
    fun finishFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun scrollIsUnlockedWhenThePageFinishesAndTheAppResumes() {
        val app = Launched()
        shadowOf(app.webView).webViewClient.onPageFinished(app.webView, "https://portal.example")
        // The unlock script is posted with a delay, so it only shows up once time has passed.
        app.wait(80)
        assertTrue(app.lastScript().contains("body.style.overflowY = 'auto'"))

        app.controller.pause()
        app.controller.resume()
        // Evaluating "0" marks a point in time, so a later match has to come from a script run
        // after resume.
        app.webView.evaluateJavascript("0", null)
        app.wait(120)
        assertTrue(app.lastScript().contains("body.style.overflowY = 'auto'"))
    }

    @Test
    fun pageMediaPausesInTheBackgroundAndResumesOnReturn() {
        val app = Launched()
        val client = shadowOf(app.webView).webViewClient
        app.controller.pause()
        val pause = app.lastScript()
        assertTrue(pause.contains("media.pause()"))

        // Each "0" marker proves that the page start or finish ran the pause script anew, rather
        // than leaving the earlier one last.
        app.webView.evaluateJavascript("0", null)
        client.onPageStarted(app.webView, "https://portal.example", null)
        assertEquals(pause, app.lastScript())
        app.webView.evaluateJavascript("0", null)
        client.onPageFinished(app.webView, "https://portal.example")
        assertEquals(pause, app.lastScript())

        app.controller.resume()
        assertTrue(app.lastScript().contains("media.play()"))

        // Once the activity is gone, its media controller no longer touches the page.
        app.controller.pause().stop().destroy()
        app.webView.evaluateJavascript("0", null)
        client.onPageStarted(app.webView, "https://portal.example", null)
        // After destroy the controller evaluates nothing, so the marker stays the last script.
        assertEquals("0", app.lastScript())
    }
}
