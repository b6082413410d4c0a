/*
 * Drives the WebView's download listener and the page bridge, then checks where each kind of file
 * goes. Web URLs go to the system DownloadManager with the page's user agent and cookie. Data URLs
 * and bridged blobs or images go through a save-as dialog that the test answers. Shared images are
 * written to the cache and offered through a chooser.
 */
package com.zendatra.zxx

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadAndShareTest {
    /**
     * 0x7f is the largest positive byte, so the round trip through base64 has to keep a full-range
     * value.
     */
    private val bytes = byteArrayOf(1, 2, 3, 0x7f)
    private val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private val dataUrl = "data:image/png;base64,$base64"

    /**
     * Calls the listener that the app registered on the WebView, passing "ZxxAgent" as the user
     * agent and 0 as the content length; the user agent is checked later as a request header.
     */
    private fun Launched.download(url: String, disposition: String = "", mime: String = "image/png") =
        shadowOf(webView).downloadListener.onDownloadStart(url, "ZxxAgent", disposition, mime, 0)

    /**
     * The object registered under "AndroidBridge" is cast so the test can call its methods as the
     * page's script would.
     */
    private fun Launched.bridge() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.BlobDownloadBridge

    /** Picks a document in the save-as dialog that the app opened; returns the dialog's intent and what was written. */
    private fun Launched.saveAs(): Pair<Intent, ByteArray> {
        // The dialog must already have been started for a result; otherwise this is null and the
        // next line throws.
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.action)
        val document = File(activity.cacheDir, "document")
        // Answers with a file URI in the cache folder, so the bytes the app writes can be read
        // straight back.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        // The write finishes after the result arrives, so this waits for the success toast before
        // reading the file.
        awaitToast("Saved file")
        return dialog to document.readBytes()
    }

    @Test
    fun webDownloadGoesToDownloadManagerAndDataUrlToTheSaveAsDialog() {
        val app = Launched()
        val url = "https://portal.example/files/report.pdf"
        // Setting the cookie before the download is what lets the request carry it as a Cookie
        // header.
        CookieManager.getInstance().setCookie(url, "session=abc")
        app.download(url, "attachment; filename=\"report.pdf\"", "application/pdf")
        val manager = shadowOf(app.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // The file name comes from the Content-Disposition filename and goes into a xiaowu folder.
        assertTrue(request.destination.path!!.endsWith("/xiaowu/report.pdf"))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("ZxxAgent", headers["User-Agent"])
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("Downloading to Downloads/xiaowu/report.pdf", ShadowToast.getTextOfLatestToast())

        // A data URL does not reach DownloadManager; it opens the save-as dialog instead, and the
        // decoded bytes are what get written.
        app.download(dataUrl)
        assertArrayEquals(bytes, app.saveAs().second)
    }

    @Test
    fun blobIsFetchedInThePageAndSavedThroughTheBridge() {
        val app = Launched()
        app.download("blob:https://portal.example/1234")
        val script = shadowOf(app.webView).lastEvaluatedJavascript
        // The URL sits in the script JSON-escaped, so each "/" appears as "\/".
        assertTrue(script.contains("fetch(\"blob:https:\\/\\/portal.example\\/1234\")"))
        assertTrue(script.contains("AndroidBridge.onBlobDownload("))

        app.bridge().onBlobDownload(base64, "application/pdf", "report.pdf")
        val (dialog, written) = app.saveAs()
        assertEquals("report.pdf", dialog.getStringExtra(Intent.EXTRA_TITLE))
        assertArrayEquals(bytes, written)

        // An empty payload yields a failure toast, and no dialog is opened.
        app.bridge().onBlobDownload("", "", "report.pdf")
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }

    @Test
    fun pageImageIsSavedFromItsDataUrl() {
        val app = Launched()
        app.bridge().onDataUrlDownload(dataUrl, "poster.png")
        val (dialog, written) = app.saveAs()
        assertEquals("poster.png", dialog.getStringExtra(Intent.EXTRA_TITLE))
        assertArrayEquals(bytes, written)

        // A data URL that is not base64 is refused with "Save failed".
        app.bridge().onDataUrlDownload("data:text/plain,poster", "poster.txt")
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageImageIsSharedThroughAChooser() {
        val app = Launched()
        app.bridge().shareDataUrl(dataUrl, "poster.png", "Poster", "Look")
        // The chooser is started after work off the main thread, so the test polls until it
        // appears.
        val chooser = app.await { shadowOf(app.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Poster", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT))
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is a FileProvider URI for the file written under the cache root.
        assertEquals("content://com.zendatra.zxx.fileprovider/cache/poster.png", stream.toString())
        assertArrayEquals(bytes, File(app.activity.cacheDir, "poster.png").readBytes())

        // Without ";base64" the share fails and shows a toast, checked once that work completes.
        app.bridge().shareDataUrl("data:image/png,poster", "poster.png", "Poster", "Look")
        app.awaitToast("Share failed")
    }
}
