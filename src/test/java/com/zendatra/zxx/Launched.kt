package com.zendatra.zxx

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** MainActivity launched as Android launches it, with the WebView and the Compose screen that it shows. */
class Launched {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView

    init {
        // FileProvider keeps its roots for the process; Robolectric gives each test new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        idle()
        webView = views(activity.window.decorView).filterIsInstance<WebView>().single()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the permission request that the app made, as the system's dialog does; returns what was asked. */
    fun answerPermission(granted: Boolean): List<String> {
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            asked,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        )
        idle()
        return names.toList()
    }

    /** Waits, running the main thread's tasks, until the work that the app started elsewhere gives [done]. */
    fun <T : Any> await(done: () -> T?): T {
        repeat(500) {
            idle()
            done()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun awaitToast(text: String) = await { text.takeIf { it == ShadowToast.getTextOfLatestToast() } }

    /** The texts that the Compose screen shows. */
    fun texts(): List<String> = nodes().flatMap(::textsOf)

    /** Clicks the button that shows [text]. */
    fun click(text: String) {
        val button = nodes().first { node -> node.children.any { text in textsOf(it) } }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun textsOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun nodes(): List<SemanticsNode> {
        val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().single()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}

/** A request as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
