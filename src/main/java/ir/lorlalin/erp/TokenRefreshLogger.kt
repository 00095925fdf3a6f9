/*
 * Logs each refreshed messaging token at info level under FCM_TOKEN_REFRESH.
 */
package ir.lorlalin.erp

import android.util.Log

internal object TokenRefreshLogger : (String) -> Unit {
    override fun invoke(token: String) {
        Log.i("FCM_TOKEN_REFRESH", "Token refreshed: $token")
    }
}
