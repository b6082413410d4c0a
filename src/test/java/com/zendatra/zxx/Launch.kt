package com.zendatra.zxx

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on its host here, Robolectric, which launches MainActivity; prints the URL that its WebView
 * opened. Run by the README's start command (`mvn -q test -Dtest=Launch`); not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        println("MainActivity opened " + shadowOf(Launched().webView).lastLoadedUrl)
    }
}
