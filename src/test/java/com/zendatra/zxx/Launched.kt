package com.zendatra.zxx

import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    fun click(text: String) {
        nodes().first { node -> node.children.any { child -> text in child.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun nodes(): List<SemanticsNode> {
        val root = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().single()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
