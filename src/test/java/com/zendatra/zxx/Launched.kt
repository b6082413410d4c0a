package com.zendatra.zxx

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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched as Android launches it, with the WebView and the Compose screen that it shows. */
class Launched {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView

    init {
        idle()
        webView = views(activity.window.decorView).filterIsInstance<WebView>().single()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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
