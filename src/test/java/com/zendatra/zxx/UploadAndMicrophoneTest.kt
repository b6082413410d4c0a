/*
 * Checks the chrome client's file chooser and the page's microphone permission. An upload asks for
 * the camera permission when it is not held. With the permission, the app adds a capture intent
 * with a FileProvider output file to the chooser and returns that file when the camera answers
 * with no data. Otherwise the app returns the picked URIs from the clip data or the data URI, or
 * null when cancelled. Audio capture asks for RECORD_AUDIO when needed and grants all requested
 * resources only once it is held; video alone is granted without asking.
 */
package com.zendatra.zxx

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadAndMicrophoneTest {
    private val pageIntent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

    /**
     * Allows several images and no capture; createIntent copies pageIntent so each call gets its
     * own intent.
     */
    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(pageIntent)
    }

    /** The page asks for files; returns what it is handed once the chooser answers [resultCode] with [data]. */
    private fun Launched.upload(answer: (() -> Unit)?, resultCode: Int, data: Intent?): Pair<Intent, Array<Uri>?> {
        // Starts as an empty array, not null, so a null delivered by the app can be told apart
        // from no callback.
        var picked: Array<Uri>? = arrayOf()
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, params)
        answer?.invoke()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, resultCode, data)
        idle()
        return chooser to picked
    }

    @Test
    fun uploadOffersTheCameraAndHandsThePickedFilesToThePage() {
        val app = Launched()
        // The camera permission is asked for and granted, and RESULT_OK with no data means a photo
        // was taken.
        val (chooser, photo) = app.upload({ assertEquals(listOf(Manifest.permission.CAMERA), app.answerPermission(true)) },
            Activity.RESULT_OK, null)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE))
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(output.toString().startsWith("content://com.zendatra.zxx.fileprovider/"))
        // The capture file already exists in the cache before the camera writes to it.
        assertTrue(File(app.activity.cacheDir, output.lastPathSegment!!).exists())
        // The page receives the camera's output URI as its single file.
        assertArrayEquals(arrayOf(output), photo)

        val (noCamera, cancelled) = app.upload({ app.answerPermission(false) }, Activity.RESULT_CANCELED, null)
        // Once the permission is refused, the chooser has no camera intent, and a cancel gives the
        // page null.
        assertNull(noCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java))
        assertNull(cancelled)

        // With the permission already held, no dialog appears, so no answer is passed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val first = Uri.parse("content://media/1")
        val second = Uri.parse("content://media/2")
        // Clip data with two items yields both URIs, in order.
        val several = Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } }
        assertArrayEquals(arrayOf(first, second), app.upload(null, Activity.RESULT_OK, several).second)
        // A single data URI with no clip data yields one URI.
        assertArrayEquals(arrayOf(first), app.upload(null, Activity.RESULT_OK, Intent().setData(first)).second)
    }

    /**
     * Records what the app grants or whether it denies, in place of the WebView's own request.
     */
    private class PageRequest(private val asked: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://portal.example")
        override fun getResources() = asked
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun microphoneIsGrantedToThePageOnlyWithRecordAudio() {
        val app = Launched()
        val chrome = shadowOf(app.webView).webChromeClient
        val video = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(video)
        // Video capture alone is granted at once, without a permission dialog.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), video.granted)

        val audio = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val audioAndVideo = audio + PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val allowed = PageRequest(audioAndVideo)
        chrome.onPermissionRequest(allowed)
        // Audio capture makes the app ask for RECORD_AUDIO; once it is granted, every requested
        // resource is granted, video included.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), app.answerPermission(true))
        assertArrayEquals(audioAndVideo, allowed.granted)

        val refused = PageRequest(audio)
        chrome.onPermissionRequest(refused)
        app.answerPermission(false)
        // A refused RECORD_AUDIO denies the whole request, and nothing is granted.
        assertTrue(refused.denied)
        assertNull(refused.granted)

        // Once RECORD_AUDIO is held, audio requests are granted without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = PageRequest(audio)
        chrome.onPermissionRequest(held)
        assertArrayEquals(audio, held.granted)
        val heldWithCamera = PageRequest(audioAndVideo)
        chrome.onPermissionRequest(heldWithCamera)
        assertArrayEquals(audioAndVideo, heldWithCamera.granted)
    }
}
