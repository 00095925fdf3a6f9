// Stand-in for Firebase Cloud Messaging's service: an android.app.Service that the host hands
// push messages (onMessageReceived) and refreshed tokens (onNewToken).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
