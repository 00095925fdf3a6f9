/*
 * Requests the Firebase messaging token asynchronously through a completion listener. The listener
 * handles only the failure case: it logs a warning with the task's exception and, when showToast
 * is set, shows a long toast with the exception message.
 */
package ir.lorlalin.erp

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseTokenManager {

    companion object {
        private const val TAG = "FirebaseTokenManager"
        
        /**
         * showToast defaults to true, so callers that pass only a context get the toast on
         * failure.
         */
        fun getFCMToken(context: Context, showToast: Boolean = true) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->

                    if (!task.isSuccessful) {

                        Log.w(TAG, "Fetching FCM registration token failed", task.exception)

                        if (showToast) {

                            Toast.makeText(
                                context,
                                "خطا در دریافت FCM Token: ${task.exception?.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // This leaves only the listener lambda, because getFCMToken has already
                        // returned by the time the task completes.
                        return@OnCompleteListener
                    }
                    
                })
        }
    }
}
