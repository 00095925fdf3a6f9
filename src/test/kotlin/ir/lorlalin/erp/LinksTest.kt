/*
 * Checks where links end up. These are deep links and notification extras that start or reach
 * MainActivity, and links the page follows, which go through shouldOverrideUrlLoading. A link
 * counts as opened in the app when it is the WebView's last loaded URL, and as opened outside when
 * an ACTION_VIEW intent with it was started. follow returning true means the app took the link
 * over. link builds a VIEW intent aimed at MainActivity, and notification puts a notification_url
 * extra on a plain intent.
 */
package ir.lorlalin.erp

import android.content.Intent
import android.net.Uri
import android.widget.TextView

import ir.lorlalin.erp.config.AppConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LinksTest {

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), Host.context, MainActivity::class.java)

    private fun notification(url: String) = Intent(Host.context, MainActivity::class.java).putExtra("notification_url", url)

    private fun browsed(activity: MainActivity) = Host.started(activity).filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }

    @Test
    fun deepLinkOnTheErpHostOpensInTheApp() {
        // The host is matched regardless of case, so an upper-case host still counts as the ERP's,
        // and the URL is loaded exactly as given.
        val activity = Host.start(link("http://LOCALHOST/orders/1"))
        assertEquals("http://LOCALHOST/orders/1", Page.loaded(activity))
        assertEquals(emptyList<String>(), browsed(activity))
    }

    @Test
    fun relativePathsArePutAfterBaseUrl() {
        // A path that starts with a slash is loaded as baseUrl followed by the path, whether it
        // comes in a deep link or in a notification extra.
        assertEquals("${AppConfig.baseUrl}/orders/9", Page.loaded(Host.start(link("/orders/9"))))
        assertEquals("${AppConfig.baseUrl}/notifications/7", Page.loaded(Host.start(notification("/notifications/7"))))
    }

    @Test
    fun otherWebUrlOpensInTheBrowserWhileTheAppShowsBaseUrl() {
        val activity = Host.start(notification("https://other.example/p"))
        // A URL on another host is expected to go to the browser while the WebView still loads
        // baseUrl.
        assertEquals(AppConfig.baseUrl, Page.loaded(activity))
        assertEquals(listOf("https://other.example/p"), browsed(activity))
    }

    @Test
    fun newIntentWhileRunningOpensItsLink() {
        val activity = Host.start()
        // newIntent delivers the intent to the running activity, which must handle it the same way
        // as one it started with.
        Host.controller.newIntent(link("http://localhost/sales"))
        assertEquals("http://localhost/sales", Page.loaded(activity))
        Host.controller.newIntent(notification("https://other.example/q"))
        assertEquals(listOf("https://other.example/q"), browsed(activity))
    }

    @Test
    fun externalMarkerIsStrippedAndTheLinkOpensInTheBrowser() {
        val activity = Host.start()
        // Either marker, __open_external=true or external_link=true, sends the link to the browser
        // with the marker removed and the rest of the query kept, on the ERP host as on any other.
        assertTrue(Page.follow(activity, "http://localhost/a?__open_external=true"))
        assertTrue(Page.follow(activity, "http://localhost/a?__open_external=true&b=1"))
        assertTrue(Page.follow(activity, "https://other.example/a?b=1&external_link=true"))
        assertEquals(
            listOf("http://localhost/a", "http://localhost/a?b=1", "https://other.example/a?b=1"),
            browsed(activity)
        )
    }

    @Test
    fun telLinkStartsACall() {
        val activity = Host.start()
        assertTrue(Page.follow(activity, "tel:+982112345"))
        assertEquals(listOf("tel:+982112345"), browsed(activity))

        // A device with no dialer
        shadowOf(Host.context).checkActivities(true)
        assertTrue(Page.follow(activity, "tel:+982112345"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در برقراری تماس"))
    }

    @Test
    fun fileLinksGoToTheDownloadManager() {
        val activity = Host.start()
        // Only an extension at the end of the path counts, and its case is ignored. A file name in
        // the query, or .pdf followed by .html, is left to the WebView, so exactly one download is
        // enqueued. Its toast shows the file name taken from the path.
        assertTrue(Page.follow(activity, "http://localhost/files/Report.PDF?v=2"))
        assertFalse(Page.follow(activity, "http://localhost/view?file=report.pdf"))
        assertFalse(Page.follow(activity, "http://localhost/report.pdf.html"))
        val downloads = shadowOf(activity.getSystemService(android.app.DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("شروع دانلود: Report.PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankLinkToAnotherHostAsksWhereToOpenIt() {
        val activity = Host.start()
        val url = "https://other.example/doc?target=_blank"
        // The target=_blank marker on the ERP host is left to the WebView. Another host without
        // the marker goes straight to the browser, and no dialog opens.
        assertFalse(Page.follow(activity, "http://localhost/doc?target=_blank"))
        assertTrue(Page.follow(activity, "https://other.example/doc"))
        assertNull(Page.dialog())
        assertEquals(listOf("https://other.example/doc"), browsed(activity))

        // With the marker on another host, a dialog asks where to open the link. The in-app button
        // loads the full URL, marker included, and closes the dialog.
        assertTrue(Page.follow(activity, url))
        Page.dialog()!!.findViewById<TextView>(R.id.btnApp).performClick()
        assertEquals(url, Page.loaded(activity))
        assertNull(Page.dialog())

        Page.follow(activity, url)
        // The browser button starts VIEW with the URL as given, marker kept.
        Page.dialog()!!.findViewById<TextView>(R.id.btnBrowser).performClick()
        assertEquals(listOf(url), browsed(activity))

        Page.follow(activity, url)
        // Closing the dialog opens the link nowhere.
        Page.dialog()!!.findViewById<android.view.View>(R.id.ivDialogClose).performClick()
        assertNull(Page.dialog())
        assertEquals(emptyList<String>(), browsed(activity))
    }
}
