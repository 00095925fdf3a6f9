// Stand-in for the Firebase Cloud Messaging client (Google Play services and Google's servers
// can't be had here): the token is this installation's registration token, made once and kept.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.security.SecureRandom

class FirebaseMessaging private constructor() {

    private val registrationToken: String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /** The registration token, as a completed Task. */
    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
