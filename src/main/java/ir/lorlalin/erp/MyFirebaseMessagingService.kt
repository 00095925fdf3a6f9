package ir.lorlalin.erp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ir.lorlalin.erp.config.FCMNotificationPayload

import java.util.concurrent.ExecutionException

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        TokenRefreshLogger(token)
    }

    /**
     * If parsing the payload or building the enhanced notification throws, a plain notification is
     * posted instead. Its title and body come from the notification block first, then the data
     * keys "title"/"body", then fixed defaults.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        
        Log.d("FCM", "Message received: ${remoteMessage.data}")
        
        try {
            // Parse the notification payload with enhanced structure
            val payload = FCMNotificationPayload.fromNotificationAndData(
                remoteMessage.notification,
                remoteMessage.data
            )
            
            Log.d("FCM", payload.getDebugInfo())
            
            // Send enhanced notification
            sendEnhancedNotification(payload)
        } catch (e: Exception) {
            Log.e("FCM", "Error processing notification payload", e)
            // Fallback to basic notification
            val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "Notification"
            val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "You have a new message"
            // An empty link adds no notification_url extra, and an empty image URL skips image
            // loading.
            val url = remoteMessage.data["link"] ?: ""
            val imageUrl = remoteMessage.data["image_url"] ?: ""
            
            sendNotification(title, body, url, imageUrl)
        }
    }

    /**
     * Always notifies with id 0, so each fallback notification replaces the previous one.
     */
    private fun sendNotification(title: String, body: String, url: String, imageUrl: String? = null) {
        // Create an intent for when the user taps the notification
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK discards the existing task so MainActivity starts fresh
            // with these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (url.isNotEmpty()) {
                putExtra("notification_url", url)
            }
        }
        
        // Android 12 and later require a mutability flag on PendingIntents.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Create a custom remote view for the notification
        val customView = RemoteViews(packageName, R.layout.custom_notification)
        customView.setTextViewText(R.id.notification_title, title)
        customView.setTextViewText(R.id.notification_body, body)
        
        // Build the notification with custom view
        val notificationBuilder = NotificationCompat.Builder(this, "fcm_default_channel")
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setCustomContentView(customView)
            .setCustomBigContentView(customView)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Enable sound, vibration, and lights
        
        // Load image if provided
        if (!imageUrl.isNullOrEmpty()) {
            try {
                Log.d("FCM", "Loading notification image from: $imageUrl")
                // future.get() blocks this thread until the bitmap arrives or Glide's 10 s timeout
                // fails it. Any failure leaves the notification without an image but still shown.
                val future = Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .timeout(10000) // 10 second timeout
                    .submit()
                
                // Wait for image to load (with timeout)
                val bitmap = future.get()
                
                // Set image in the custom layout
                customView.setImageViewBitmap(R.id.notification_app_image, bitmap)
                
                // Also set as large icon for fallback
                notificationBuilder.setLargeIcon(bitmap)
                
                Log.d("FCM", "Image loaded and set in basic notification layout")
                
            } catch (e: Exception) {
                Log.e("FCM", "Error loading notification image from: $imageUrl", e)
                // Continue without image - the custom layout will still show title/body
            }
        }
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Create notification channel for Android O and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "fcm_default_channel",
                "Default Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
        
        // Show the notification
        notificationManager.notify(0, notificationBuilder.build())
    }
    
    /**
     * The tap intent carries every payload field as extras, and the image is shown as a big
     * picture when it loads.
     */
    private fun sendEnhancedNotification(payload: FCMNotificationPayload) {
        val effectiveUrl = payload.getEffectiveLink()
        
        // Create an intent for when the user taps the notification
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The resolved link from getEffectiveLink; the raw link is passed separately as
            // notification_original_link.
            putExtra("notification_url", effectiveUrl)
            putExtra("notification_title", payload.title)
            putExtra("notification_body", payload.body)
            putExtra("notification_image_url", payload.imageUrl)
            putExtra("notification_target_user_id", payload.targetUserId)
            putExtra("notification_root", payload.root)
            putExtra("notification_original_link", payload.link)
        }
        
        // Use target user ID for notification ID if available, otherwise use root or timestamp
        val notificationId = when {
            payload.hasValidTargetUser() -> payload.targetUserId
            // The string hashCode maps the root to an Int id.
            payload.hasRoot() -> payload.root.hashCode()
            else -> System.currentTimeMillis().toInt()
        }
        
        // The notification id as request code gives each notification a PendingIntent of its own,
        // so FLAG_UPDATE_CURRENT replaces only the extras of a notification with the same id.
        val pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Create a custom remote view for the notification with app icon
        val customView = RemoteViews(packageName, R.layout.custom_notification)
        customView.setTextViewText(R.id.notification_title, payload.title)
        customView.setTextViewText(R.id.notification_body, payload.body)
        
        // Build the notification with custom view
        val notificationBuilder = NotificationCompat.Builder(this, "fcm_enhanced_channel")
            .setSmallIcon(R.mipmap.ic_launcher) // App icon for status bar
            .setCustomContentView(customView)
            .setCustomBigContentView(customView)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Enable sound, vibration, and lights
        
        // Set the image URL as the notification picture
        if (payload.hasImage()) {
            try {
                Log.d("FCM", "Loading notification image from: ${payload.imageUrl}")
                val future = Glide.with(this)
                    .asBitmap()
                    .load(payload.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .timeout(10000) // 10 second timeout
                    .submit()
                
                // Wait for image to load (with timeout)
                val bitmap = future.get()
                
                // Set image in the custom layout
                customView.setImageViewBitmap(R.id.notification_app_image, bitmap)
                
                // Also set as large icon for fallback
                notificationBuilder.setLargeIcon(bitmap)
                
                // Set custom style for image using setStyle
                notificationBuilder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null as Bitmap?) // Don't override the image with large icon
                        .setSummaryText(payload.body) // Set summary text for expanded view
                )
            } catch (e: ExecutionException) {
                Log.e("FCM", "Failed to load notification image from: ${payload.imageUrl}", e)
            } catch (e: Exception) {
                Log.e("FCM", "Error loading notification image from: ${payload.imageUrl}", e)
            }
        } else {
            Log.d("FCM", "No image URL provided in notification payload - showing app icon")
        }
        
        // Add additional notification enhancements
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
        
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Create notification channel for Android O and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Importance and vibration apply only when the channel is first created; later changes
            // here do not reach existing installs.
            val channel = NotificationChannel(
                "fcm_enhanced_channel",
                "Enhanced Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications with images and enhanced data"
                enableVibration(true)
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(channel)
        }
        
        // Show the notification
        notificationManager.notify(notificationId, notificationBuilder.build())
        
        Log.d("FCM", "Enhanced notification sent with ID: $notificationId")
    }
}
