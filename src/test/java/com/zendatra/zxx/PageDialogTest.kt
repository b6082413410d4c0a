/*
 * Calls the chrome client's alert, confirm and prompt handlers, presses buttons on the AlertDialog
 * each one shows, and checks how the page's JsResult was settled. OK confirms the result, Cancel
 * cancels it, and a prompt returns the edited text.
 */
package com.zendatra.zxx

import android.app.AlertDialog
import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PageDialogTest {
    /**
     * Set by the receiver whenever a result is confirmed, so each step can check which result was
     * answered.
     */
    private var confirmed: JsResult? = null
    private val receiver = JsResult.ResultReceiver { confirmed = it }

    /**
     * Presses a button on the newest dialog, then idles so the click's callbacks run.
     */
    private fun Launched.press(button: Int): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(button).performClick()
        idle()
        return dialog
    }

    @Test
    fun pageDialogsAnswerThePage() {
        val app = Launched()
        val chrome = shadowOf(app.webView).webChromeClient

        val alert = JsResult(receiver)
        chrome.onJsAlert(app.webView, "https://portal.example", "Hello", alert)
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        app.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed === alert && alert.result)

        val ok = JsResult(receiver)
        chrome.onJsConfirm(app.webView, "https://portal.example", "Sure?", ok)
        app.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed === ok && ok.result)
        val cancel = JsResult(receiver)
        chrome.onJsConfirm(app.webView, "https://portal.example", "Sure?", cancel)
        app.press(DialogInterface.BUTTON_NEGATIVE)
        // The negative button cancels the result instead of confirming it.
        assertTrue(shadowOf(cancel).wasCancelled())

        val prompt = JsPromptResult(receiver)
        chrome.onJsPrompt(app.webView, "https://portal.example", "Name?", "Zxx", prompt)
        // The prompt dialog's view is an EditText prefilled with the page's default value.
        val input = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText
        assertEquals("Zxx", input.text.toString())
        input.setText("Portal")
        app.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed === prompt && prompt.result)
        assertEquals("Portal", prompt.stringResult)
    }
}
