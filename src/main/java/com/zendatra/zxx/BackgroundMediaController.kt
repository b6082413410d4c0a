package com.zendatra.zxx

import android.webkit.WebView

/**
 * Keeps the page's audio and video from playing while the app is off screen: pauses what plays when the
 * activity pauses, and plays again on resume what it paused (marked with a data attribute in the page).
 */
class BackgroundMediaController(private val webView: WebView) {
    private var inBackground = false
    private var destroyed = false

    fun onPause() {
        inBackground = true
        pauseMedia()
    }

    fun onResume() {
        inBackground = false
        if (destroyed) return
        webView.evaluateJavascript(
            """
                (function () {
                  document.querySelectorAll('audio[data-zxx-paused], video[data-zxx-paused]').forEach(function (media) {
                    media.removeAttribute('data-zxx-paused');
                    try { media.play(); } catch (e) {}
                  });
                })();
            """.trimIndent(),
            null
        )
    }

    fun onPageStarted() {
        if (inBackground) pauseMedia()
    }

    fun onPageFinished() {
        if (inBackground) pauseMedia()
    }

    fun destroy() {
        pauseMedia()
        destroyed = true
    }

    private fun pauseMedia() {
        if (destroyed) return
        webView.evaluateJavascript(
            """
                (function () {
                  document.querySelectorAll('audio, video').forEach(function (media) {
                    if (!media.paused) {
                      media.setAttribute('data-zxx-paused', '');
                      media.pause();
                    }
                  });
                })();
            """.trimIndent(),
            null
        )
    }
}
