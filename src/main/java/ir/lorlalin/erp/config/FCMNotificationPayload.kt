package ir.lorlalin.erp.config

import com.google.firebase.messaging.RemoteMessage

/**
 * A push message's fields: title and body from the notification block first, then the data keys;
 * link, image_url, target_user_id and root from the data.
 */
data class FCMNotificationPayload(
    val title: String,
    val body: String,
    val link: String,
    val imageUrl: String,
    val targetUserId: Int,
    val root: String
) {

    companion object {
        /** Throws NumberFormatException when target_user_id is given and is not a number. */
        fun fromNotificationAndData(
            notification: RemoteMessage.Notification?,
            data: Map<String, String>
        ): FCMNotificationPayload = FCMNotificationPayload(
            title = notification?.title ?: data["title"] ?: "Notification",
            body = notification?.body ?: data["body"] ?: "You have a new message",
            link = data["link"] ?: "",
            imageUrl = data["image_url"] ?: "",
            targetUserId = data["target_user_id"]?.toInt() ?: 0,
            root = data["root"] ?: ""
        )
    }

    /** The link to open on a tap: the given one, else the notifications page. */
    fun getEffectiveLink(): String = link.ifEmpty { AppConfig.notificationsUrl }

    fun hasImage(): Boolean = imageUrl.isNotEmpty()

    fun hasValidTargetUser(): Boolean = targetUserId > 0

    fun hasRoot(): Boolean = root.isNotEmpty()

    fun getDebugInfo(): String =
        "Payload: title=$title, body=$body, link=$link, imageUrl=$imageUrl, " +
            "targetUserId=$targetUserId, root=$root, effectiveLink=${getEffectiveLink()}"
}
