package ir.lorlalin.erp

import ir.lorlalin.erp.config.AppConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsBaseUrlWithTheSixBridges() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        assertEquals(AppConfig.baseUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" APP=ANDROID-WV"))
        for (name in listOf("AndroidDownloader", "AndroidInterface", "AndroidCaller", "AndroidApp", "Android", "AndroidSafeArea")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
    }
}
