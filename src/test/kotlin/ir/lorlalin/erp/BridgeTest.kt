/*
 * Drives MainActivity's JavaScript bridges the way a page would, and checks what each call visibly
 * leads to: started intents, toasts, evaluated JavaScript, posted notifications, view padding and
 * JSON answers. Page.bridge finds each interface object registered on the WebView by its name and
 * invokes its method reflectively. Each test starts its own activity through Host.start, which
 * sets up storage, network and permissions again. The notification test needs ImageServer for a
 * real HTTP image, and the insets test dispatches its own insets before it reads the safe-area
 * bridge.
 */
package ir.lorlalin.erp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.view.View

import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat

import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * Posted notifications as the shadow NotificationManager records them. The picture test
     * searches this list by title because the list holds every notification posted in that test.
     */
    private fun notifications(activity: MainActivity) =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun callerCallsAndOpensTheDialer() {
        val activity = Host.start()
        Page.bridge(activity, "AndroidCaller", "makeCall", "0912")
        Page.bridge(activity, "AndroidCaller", "openDialer", "0913")
        // makeCall and openDialer are each expected to start one intent with a tel: URI. The
        // filter on the tel scheme drops any other started activity, and Host.started keeps call
        // order, so ACTION_VIEW must come before ACTION_DIAL.
        val started = Host.started(activity).filter { it.scheme == "tel" }.map { it.action to it.dataString }
        assertEquals(listOf(Intent.ACTION_VIEW to "tel:0912", Intent.ACTION_DIAL to "tel:0913"), started)
    }

    @Test
    fun appBridgeTellsUserAgentPlatformAndVersion() {
        val activity = Host.start()
        // The user agent is compared with the WebView's own setting rather than a fixed string, so
        // this check holds whatever agent the activity configures.
        assertEquals(Host.webView(activity).settings.userAgentString, Page.bridge(activity, "AndroidApp", "getUserAgent"))
        assertEquals("ANDROID-WV", Page.bridge(activity, "AndroidApp", "getPlatform"))
        assertEquals("1.0", Page.bridge(activity, "AndroidApp", "getAppVersion"))
    }

    @Test
    fun deviceInfoIsJson() {
        // The bridge answers with a JSON string, which is parsed here so that single fields can be
        // checked.
        val info = JSONObject(Page.bridge(Host.start(), "Android", "getDeviceInfo") as String)
        assertEquals("Android", info.getString("platform"))
        assertEquals("35", info.getString("sdk"))
        assertEquals("1.0", info.getString("appVersion"))
    }

    @Test
    fun toastFromThePageOrEmptyMessage() {
        val activity = Host.start()
        Page.bridge(activity, "Android", "showToastMessage", "سلام")
        assertEquals("سلام", ShadowToast.getTextOfLatestToast())
        // A message of only a space counts as empty, so the bridge is expected to show its
        // fallback text instead of the blank.
        Page.bridge(activity, "Android", "showToastMessage", " ")
        assertEquals("Empty message", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fcmTokenReachesThePagesFunction() {
        val activity = Host.start()
        // getFCMToken takes the name of a page function. The token task's listener runs on the
        // main looper, so Host.idle must run before the evaluated script is read.
        Page.bridge(activity, "Android", "getFCMToken", "onToken")
        Host.idle()
        val token = FirebaseMessaging.getInstance().token.result
        // The JSON answer is escaped once as JSON and once more as a JavaScript string literal.
        // With token T, the script is onToken("{\"success\":true,\"result\":\"T\"}").
        assertEquals(
            "onToken(\"{\\\"success\\\":true,\\\"result\\\":\\\"$token\\\"}\")",
            shadowOf(Host.webView(activity)).lastEvaluatedJavascript
        )
        // An empty callback name is refused with a toast rather than being evaluated as a call.
        Page.bridge(activity, "Android", "getFCMToken", "")
        assertEquals("Invalid callback", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localNotificationWithDefaultsAndItsPicture() {
        val activity = Host.start()
        // An empty title and a null body and image fall back to default texts. single() also
        // checks that exactly one notification was posted.
        Page.bridge(activity, "Android", "showNotification", "", null, null)
        val plain = notifications(activity).single()
        assertEquals("Notification", plain.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("You have a new message", plain.extras.getString(Notification.EXTRA_TEXT))

        // The picture is fetched over HTTP, so the bridge is called on a thread of its own and
        // joined before use closes the server.
        ImageServer().use { server ->
            thread { Page.bridge(activity, "Android", "showNotification", "فاکتور", "جدید", server.url) }.join()
        }
        // Picked by title because the list also holds the plain notification from the first call.
        val pictured = notifications(activity).first { it.extras.getString(Notification.EXTRA_TITLE) == "فاکتور" }
        // A non-null EXTRA_PICTURE shows that the downloaded PNG reached the notification as its
        // picture.
        assertNotNull(pictured.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java))
    }

    @Test
    fun insetsBecomeWebViewPaddingAndTheSafeArea() {
        val activity = Host.start()
        // The system bars get 40 at the top and 20 at the bottom. Dispatching these insets on the
        // content view is expected to reach the WebView as padding, in left, top, right, bottom
        // order.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20)).build().toWindowInsets()
        activity.findViewById<View>(android.R.id.content).dispatchApplyWindowInsets(insets)
        val webView = Host.webView(activity)
        assertEquals(listOf(0, 40, 0, 20), listOf(webView.paddingLeft, webView.paddingTop, webView.paddingRight, webView.paddingBottom))

        val safeArea = JSONObject(Page.bridge(activity, "AndroidSafeArea", "getSafeAreaInsets") as String)
        // keys() yields the keys in insertion order, so this fixes both the key set and the order
        // in which the bridge writes them.
        assertEquals(listOf("top", "right", "bottom", "left", "hasNotch", "hasDisplayCutout"), safeArea.keys().asSequence().toList())
        // The hasNotch bridge call must agree with whether the top inset is above zero.
        assertEquals(safeArea.getInt("top") > 0, Page.bridge(activity, "AndroidSafeArea", "hasNotch"))
    }
}
