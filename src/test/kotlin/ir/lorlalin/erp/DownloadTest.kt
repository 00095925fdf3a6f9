/*
 * Checks the app's download paths. These are the WebView's download listener handing URLs to
 * DownloadManager, links to files followed through Page.follow, completion broadcasts with a
 * status, APK installs gated by the unknown-sources permission, and the AndroidDownloader bridge
 * that writes base64 data into MediaStore Downloads. Downloads never finish on their own here:
 * complete sets the shadow request's status, sends ACTION_DOWNLOAD_COMPLETE and idles the looper,
 * so the app's receiver has run before any assertion. Results are read back as toasts, the texts
 * under the content view, started activities and the content resolver's insert statements.
 */
package ir.lorlalin.erp

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private fun downloads(activity: MainActivity) = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /** The DownloadManager ends the download with status, and tells the app. */
    private fun complete(activity: MainActivity, id: Long, status: Int) {
        // The status is set before the broadcast so that it is already in place when the app
        // handles the broadcast. Ids follow enqueue order from 0, as the tests that use ids 0 and
        // 1 rely on.
        shadowOf(downloads(activity).getRequest(id)).status = status
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        Host.idle()
    }

    /**
     * The snackbar has no handle of its own here, so it is read as all the TextView texts under
     * the content view, in view order.
     */
    private fun snackbar(activity: MainActivity) = Host.texts(activity.findViewById(android.R.id.content)!!)

    private fun save(activity: MainActivity, data: String, name: String, mime: String) =
        Page.bridge(activity, "AndroidDownloader", "saveFile", data, name, mime)

    /**
     * Each insert into the content resolver, as a pair of display name and MIME type. The list is
     * empty when nothing was inserted.
     */
    private fun saved(activity: MainActivity) = shadowOf(activity.contentResolver).insertStatements.map {
        it.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME) to it.contentValues.getAsString(MediaStore.Downloads.MIME_TYPE)
    }

    @Test
    fun downloadListenerEnqueuesWithThePagesHeaders() {
        val activity = Host.start()
        // The cookie is set for the exact URL of the later download, which is expected to carry it
        // as its Cookie header.
        CookieManager.getInstance().setCookie("http://localhost/export", "sid=42")
        val listener = shadowOf(Host.webView(activity)).downloadListener
        // A blob: URL is expected to be skipped by the listener, so the request count stays at
        // zero.
        listener.onDownloadStart("blob:http://localhost/1", "UA", "", "application/pdf", 10)
        assertEquals(0, downloads(activity).requestCount)
        // The title is expected to come from the file name in the Content-Disposition value.
        listener.onDownloadStart("http://localhost/export", "UA", "attachment; filename=\"sales.pdf\"", "application/pdf", 10)
        val request = shadowOf(downloads(activity).getRequest(0))
        assertEquals("sales.pdf", request.title)
        // The headers must be the given user agent, baseUrl as Referer and the cookie set above,
        // in that order.
        assertEquals(
            listOf("User-Agent" to "UA", "Referer" to "http://localhost", "Cookie" to "sid=42"),
            request.requestHeaders.map { it.first to it.second }
        )
    }

    /** An APK downloaded without the unknown-sources permission; the user answers its dialog. */
    private fun apkDownloaded(button: Int): MainActivity {
        val activity = Host.start()
        // With installs from unknown sources not allowed, a finished APK download is expected to
        // open a dialog with this title, and the caller presses one of its buttons.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // Following a link that ends in .apk enqueues download 0, which complete then ends.
        Page.follow(activity, "http://localhost/app/erp.apk")
        complete(activity, 0, DownloadManager.STATUS_SUCCESSFUL)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("نصب برنامه", shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        Host.idle()
        return activity
    }

    @Test
    fun finishedApkOffersInstallAfterTheUnknownSourcesPermission() {
        val activity = apkDownloaded(AlertDialog.BUTTON_POSITIVE)
        // Other activities started for result may come first, so the sequence is drained until the
        // unknown-sources settings screen appears, and its request code is used to answer it.
        val settings = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }

        // The permission is switched on before the result is delivered. The app is then expected
        // to toast the grant and start the installer for the APK.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null)
        assertEquals("Install permission granted", ShadowToast.getTextOfLatestToast())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.endsWith("erp.apk"))
    }

    @Test
    fun apkInstallLaterShowsTheSnackbarAndADeniedPermissionAToast() {
        val activity = apkDownloaded(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(snackbar(activity).contains("فایل با موفقیت دانلود شد"))
        // The cancelled result is delivered straight to request code 1008, without the code being
        // read from a started activity. The permission is still off, so the denied toast is
        // expected.
        shadowOf(activity).callOnActivityResult(1008, Activity.RESULT_CANCELED, null)
        assertEquals("Install permission denied. Cannot install APK files.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedFileShowsTheSnackbarAndAFailureAToast() {
        val activity = Host.start()
        Page.follow(activity, "http://localhost/r/sales.pdf")
        complete(activity, 0, DownloadManager.STATUS_SUCCESSFUL)
        // Exactly two texts must be under the content view: the message and its action.
        assertEquals(listOf("فایل با موفقیت دانلود شد", "باز کردن پوشه"), snackbar(activity))
        Page.follow(activity, "http://localhost/r/stock.pdf")
        // The second download gets id 1, and a failed status is expected to end in the failure
        // toast.
        complete(activity, 1, DownloadManager.STATUS_FAILED)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveFileWritesIntoDownloadsAndShowsTheSnackbar() {
        val activity = Host.start()
        // Base64.DEFAULT wraps its output and ends it with a line break, which the bridge has to
        // accept.
        save(activity, Base64.encodeToString("a,b".toByteArray(), Base64.DEFAULT), "report.pdf", "application/pdf")
        assertEquals(listOf("report.pdf" to "application/pdf"), saved(activity))
        assertTrue(snackbar(activity).contains("فایل با موفقیت دانلود شد"))
    }

    @Test
    fun saveFileTakesTheMimeFromTheNameAndTheExtensionFromTheMime() {
        val data = Base64.encodeToString(byteArrayOf(1, 2), Base64.DEFAULT)
        // Three cases. A name with an extension but a generic MIME takes its MIME from the
        // extension, whatever its case. A name without an extension gets one from the given MIME.
        // An empty MIME yields application/octet-stream and the xlsx extension.
        val names = listOf("Sales.XLSX" to "application/octet-stream", "invoice" to "application/pdf", "sheet" to "")
        // Each save uses a fresh activity, yet the list read through the last one is expected to
        // hold all three inserts, in save order.
        names.forEach { (name, mime) -> save(Host.start(), data, name, mime) }
        assertEquals(
            listOf(
                "Sales.XLSX" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "invoice.pdf" to "application/pdf",
                "sheet.xlsx" to "application/octet-stream"
            ),
            saved(Host.controller.get())
        )
    }

    @Test
    fun saveFileRefusesBadDataAndWaitsThreeSeconds() {
        // A blank string counts as empty data, and data that is not base64 is refused with a
        // message of its own.
        save(Host.start(), " ", "a.pdf", "application/pdf")
        assertEquals("Download failed: Empty file data", ShadowToast.getTextOfLatestToast())
        val activity = Host.start()
        save(activity, "not base64!", "a.pdf", "application/pdf")
        assertEquals("Download failed: Invalid file data format", ShadowToast.getTextOfLatestToast())
        // Right after these failures, even a valid payload is expected to insert nothing.
        save(activity, "QQ==", "a.pdf", "application/pdf")
        assertEquals(0, saved(activity).size)
        // onError puts the page's message into the toast text.
        Page.bridge(activity, "AndroidDownloader", "onError", "quota")
        assertEquals("Download error: quota", ShadowToast.getTextOfLatestToast())
    }
}
