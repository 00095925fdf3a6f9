/*
 * Robolectric tests that feed a RemoteMessage (a data map plus an optional notification block) to
 * MyFirebaseMessagingService.onMessageReceived. They read what it posted through the shadowed
 * NotificationManager. The id seen depends on the message: a numeric target_user_id such as 7
 * gives id 7, and "abc" gives 0. With only a root, the id is the root's hashCode. A target of "0"
 * with no root gives the current time. The tap helper reads the extras saved in the notification's
 * content intent.
 */
package ir.lorlalin.erp

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap

import com.google.firebase.messaging.RemoteMessage

import ir.lorlalin.erp.config.AppConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * JUnit builds a new test instance per test, so every test gets its own service.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    /**
     * A getter, so each access reads the manager's current set of posted notifications.
     */
    private val posted get() = shadowOf(service.getSystemService(NotificationManager::class.java))

    /** The tap intent's extras of the notification with this id. */
    private fun tap(id: Int) = shadowOf(posted.getNotification(id).contentIntent).savedIntent.extras!!

    @Test
    fun pushMessageBecomesANotificationThatOpensItsLink() {
        // The notification block's title wins over the data "title", which the test marks as
        // ignored.
        service.onMessageReceived(
            RemoteMessage(
                mapOf("title" to "ignored", "link" to "/orders/3", "target_user_id" to "7", "root" to "r-1"),
                RemoteMessage.Notification("سفارش", "سفارش جدید")
            )
        )
        val notification = posted.getNotification(7)
        // A numeric target user selects the enhanced channel and the custom layout.
        assertEquals("fcm_enhanced_channel", notification.channelId)
        assertEquals(R.layout.custom_notification, notification.contentView.layoutId)
        val tap = tap(7)
        assertEquals("/orders/3", tap.getString("notification_url"))
        assertEquals("سفارش", tap.getString("notification_title"))
        assertEquals(7, tap.getInt("notification_target_user_id"))
        assertEquals("r-1", tap.getString("notification_root"))
        // A later push leaves the earlier notification's tap on its own link.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Stock low", "root" to "stock-7")))
        assertEquals("/orders/3", tap(7).getString("notification_url"))
        // With no target user the id is "stock-7".hashCode(), and with no link the URL falls back
        // to AppConfig.notificationsUrl.
        assertEquals(AppConfig.notificationsUrl, tap("stock-7".hashCode()).getString("notification_url"))
    }

    @Test
    fun dataKeysAndDefaultsFillWhatTheMessageLacks() {
        service.onMessageReceived(RemoteMessage(mapOf("body" to "از داده", "root" to "r-2")))
        val tap = tap("r-2".hashCode())
        // With no notification block, the title defaults to "Notification", the body comes from
        // the data map, and the original link is an empty string.
        assertEquals("Notification", tap.getString("notification_title"))
        assertEquals("از داده", tap.getString("notification_body"))
        assertEquals(AppConfig.notificationsUrl, tap.getString("notification_url"))
        assertEquals("", tap.getString("notification_original_link"))
    }

    @Test
    fun withoutUserOrRootTheIdIsTheTime() {
        val before = System.currentTimeMillis().toInt()
        // A target of "0" counts as no user, and with no root the id comes from the clock in
        // milliseconds truncated to Int.
        service.onMessageReceived(RemoteMessage(mapOf("target_user_id" to "0")))
        val id = posted.activeNotifications.single().id
        // The range check holds as long as the Int truncation does not wrap between the two clock
        // reads.
        assertTrue(id in before..System.currentTimeMillis().toInt())
    }

    @Test
    fun targetUserThatIsNoNumberFallsBackToThePlainNotification() {
        service.onMessageReceived(RemoteMessage(mapOf("target_user_id" to "abc", "link" to "/x", "title" to "T")))
        // A non-numeric target gives id 0 and the default channel, yet the message's link is still
        // used.
        val notification = posted.getNotification(0)
        assertEquals("fcm_default_channel", notification.channelId)
        assertEquals("/x", tap(0).getString("notification_url"))
    }

    @Test
    fun imageOfThePushIsItsBigPicture() {
        ImageServer().use { server ->
            thread { service.onMessageReceived(RemoteMessage(mapOf("image_url" to server.url, "target_user_id" to "9"))) }.join()
        }
        // The fetched image must end up as the notification's EXTRA_PICTURE bitmap.
        assertNotNull(posted.getNotification(9).extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java))
    }

    @Test
    fun refreshedTokenIsLogged() {
        service.onNewToken("t-123")
        // A token refresh writes exactly one log line under FCM_TOKEN_REFRESH, with the token
        // appended.
        assertEquals(listOf("Token refreshed: t-123"), ShadowLog.getLogsForTag("FCM_TOKEN_REFRESH").map { it.msg })
    }
}
