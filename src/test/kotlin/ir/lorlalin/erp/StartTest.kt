/*
 * Robolectric tests of the activity's startup. They cover the WebView's first load, its settings
 * and its JavaScript bridges, as well as the notification-permission and all-files-access requests
 * and the toasts that answer them. Host.start takes the permissions already granted, and that list
 * decides which request the test expects to see.
 */
package ir.lorlalin.erp

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings

import ir.lorlalin.erp.config.AppConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startLoadsBaseUrlWithTheSixBridges() {
        val activity = Host.start()
        val webView = Host.webView(activity)
        // The first load after start is AppConfig.baseUrl.
        assertEquals(AppConfig.baseUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // The user agent must end with this suffix, leading space included.
        assertTrue(webView.settings.userAgentString.endsWith(" APP=ANDROID-WV"))
        for (name in listOf("AndroidDownloader", "AndroidInterface", "AndroidCaller", "AndroidApp", "Android", "AndroidSafeArea")) {
            // The bridge name is the assertion message, so a failure reports which bridge is
            // missing.
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        // Startup logs the FCM project ID from AppConfig under the MainActivity tag.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "FCM Project ID: ${AppConfig.getFCMConfig().projectId}" })
    }

    @Test
    fun startAsksForNotificationsAndTheAnswerIsToasted() {
        val activity = Host.start(granted = listOf(Manifest.permission.RECORD_AUDIO))
        // With RECORD_AUDIO already granted, POST_NOTIFICATIONS must be the only permission
        // requested, and single() fails on any other count.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Page.answer feeds the request result back, and denial and grant each end in their own
        // toast.
        Page.answer(activity, grant = false)
        assertEquals("Notification permission is required for push notifications", ShadowToast.getTextOfLatestToast())
        Page.answer(activity, grant = true)
        assertEquals("Notification permission granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startAsksForAllFilesAccessAndTheAnswerIsToasted() {
        val appOps = Host.context.getSystemService(AppOpsManager::class.java)
        // MODE_ERRORED marks all-files access as not held, so startup has to open the settings
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), Host.context.packageName, AppOpsManager.MODE_ERRORED)
        // Both runtime permissions are pre-granted, so no runtime request comes before the
        // settings screen.
        val activity = Host.start(granted = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
        assertEquals("package:ir.lorlalin.erp", settings.intent.dataString)
        // A cancelled result while the op is still errored gives the denial toast.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("Full storage access denied. Some features may not work.", ShadowToast.getTextOfLatestToast())
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), Host.context.packageName, AppOpsManager.MODE_ALLOWED)
        // Once the op is set to allowed, the same request code gives the granted toast.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null)
        assertEquals("Full storage access granted", ShadowToast.getTextOfLatestToast())
    }
}
