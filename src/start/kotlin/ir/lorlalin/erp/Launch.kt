// The start: creates MainActivity as Android's launcher would, with Robolectric as the host, and
// prints what the app then shows. Run by the README's start command; no test runs it.
package ir.lorlalin.erp

import android.content.Intent
import android.net.Uri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(Host.context, MainActivity::class.java)
        System.getProperty("link").orEmpty().ifEmpty { null }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
        }
        System.getProperty("notification_url").orEmpty().ifEmpty { null }?.let {
            intent.putExtra("notification_url", it)
        }
        val activity = Host.start(intent)

        println("=== ERP app started")
        println("loaded URL: ${shadowOf(Host.webView(activity)).lastLoadedUrl}")
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("dialog: ${Host.texts(dialog.window!!.decorView).joinToString(" | ")}")
        }
        if (ShadowToast.shownToastCount() > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        for (started in Host.started(activity)) {
            println("intent started: ${started.action} ${started.dataString.orEmpty()}")
        }
    }
}
