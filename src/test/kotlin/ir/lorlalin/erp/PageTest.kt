/*
 * Robolectric tests that start the activity through Host.start and drive its WebView client,
 * network callback and back handling through shadows. They then check the error dialog that
 * Page.dialog exposes, where null means no dialog is shown. The text and click helpers work on
 * that dialog's title and buttons. Each test runs against its own freshly started activity.
 */
package ir.lorlalin.erp

import android.net.ConnectivityManager
import android.widget.TextView

import ir.lorlalin.erp.config.AppConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {

    /**
     * The non-null assertion makes this throw when no dialog is up, so reading the title also
     * proves the dialog is shown.
     */
    private fun text(id: Int) = Page.dialog()!!.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = Page.dialog()!!.findViewById<TextView>(id).performClick()

    @Test
    fun sslErrorShowsTheErrorDialogAndRetryReloads() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        // The handler and the error are passed as null, and the assertions below look only at the
        // dialog and the reload count.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, null, null)
        assertEquals("خطای امنیتی اتصال", text(R.id.tvTitle))
        click(R.id.btnRetry)
        // Retry both dismisses the dialog and reloads the WebView exactly once.
        assertNull(Page.dialog())
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun onlyAMainFrameLoadErrorShowsTheDialogAndExitCloses() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        val client = shadowOf(webView).webViewClient
        // A failed subresource request (mainFrame = false) must leave the page alone, so no dialog
        // appears.
        client.onReceivedError(webView, Page.request("http://localhost/x.css", mainFrame = false), Page.hostLookupError)
        assertNull(Page.dialog())
        client.onReceivedError(webView, Page.request("http://localhost/"), Page.hostLookupError)
        assertEquals("خطا در بارگذاری صفحه", text(R.id.tvTitle))
        click(R.id.btnExit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCleanPageHidesTheErrorDialogAndGetsTheScripts() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        val client = shadowOf(webView).webViewClient
        client.onReceivedError(webView, Page.request("http://localhost/"), Page.hostLookupError)
        // A finish that comes right after an error keeps the dialog, and only a new onPageStarted
        // followed by an error-free finish clears it.
        client.onPageFinished(webView, "http://localhost/")
        assertNotNull("a page that failed keeps the dialog", Page.dialog())
        client.onPageStarted(webView, "http://localhost/", null)
        client.onPageFinished(webView, "http://localhost/")
        assertNull(Page.dialog())
        // The script evaluated after a clean finish must include the flag that marks the download
        // interceptor as active.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window._downloadInterceptorActive = true"))
    }

    @Test
    fun noNetworkAtStartShowsTheDialogAndRetryWaitsForTheNetwork() {
        // Starting offline shows the dialog at once, with no page event needed.
        val activity = Host.start(online = false)
        assertEquals("عدم اتصال به اینترنت", text(R.id.tvTitle))
        // Retry while still offline keeps the dialog open and triggers no reload.
        click(R.id.btnRetry)
        assertNotNull(Page.dialog())
        Host.setNetwork(online = true)
        click(R.id.btnRetry)
        assertNull(Page.dialog())
        // Only the second retry, made after the network came back, reloads, so the count is 1.
        assertEquals(1, shadowOf(Host.webView(activity)).reloadInvocations)
    }

    @Test
    fun lostNetworkShowsTheDialogAndItsReturnHidesIt() {
        val activity = Host.start()
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // single() also asserts that startup registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        // Each assertion waits for Host.idle so work queued by the callback has run.
        Host.idle()
        assertEquals("عدم اتصال به اینترنت", text(R.id.tvTitle))
        callback.onAvailable(cm.activeNetwork!!)
        Host.idle()
        assertNull(Page.dialog())
        // A second loss brings the dialog back, and Exit from it finishes the activity.
        callback.onLost(cm.activeNetwork!!)
        Host.idle()
        click(R.id.btnExit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackInTheWebViewThenClosesTheApp() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        // With history, back goes back once in the WebView and the activity stays open.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // The URL reported by Page.loaded is still AppConfig.baseUrl after both presses.
        assertEquals(AppConfig.baseUrl, Page.loaded(activity))
    }
}
