/*
 * Fetches the Firebase messaging token in a coroutine and reports it to a named JavaScript
 * function in the activity's web view. Success and failure both build a JSON object with success
 * and result fields, and pass its text as a quoted string literal.
 */
package ir.lorlalin.erp

import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.tasks.await

import org.json.JSONObject

internal suspend fun MainActivity.fetchFcmToken(callbackName: String) {
    try {
        val token = FirebaseMessaging.getInstance().token.await()
        val json = JSONObject().apply {
            put("success", true)
            put("result", token)
        }.toString()
        // The call is posted so that evaluateJavascript runs on the web view's own thread.
        webView.post {
            // Pass the JSON text as a properly escaped JavaScript string literal
            webView.evaluateJavascript("$callbackName(${JSONObject.quote(json)})", null)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "FCM token error: ${e.message}")
        val json = JSONObject().apply {
            put("success", false)
            // A null exception message still yields a string result.
            put("result", e.message ?: "Unknown error")
        }.toString()
        webView.post {
            webView.evaluateJavascript("$callbackName(${JSONObject.quote(json)})", null)
        }
    }
}
