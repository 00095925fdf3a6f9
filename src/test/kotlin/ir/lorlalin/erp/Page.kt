/*
 * Plays the part of the page and the WebView towards MainActivity, reaching the callbacks and
 * bridge objects that the activity set on its WebView through Robolectric shadows. Every call runs
 * synchronously on the calling thread, so its effects can be asserted right away, apart from work
 * the app posts to the looper, which needs Host.idle.
 */
package ir.lorlalin.erp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the page and the WebView do, called as they would call the app. */
object Page {

    fun bridge(activity: MainActivity, name: String, method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(Host.webView(activity)).getJavascriptInterface(name)
        // The first declared method with this name and argument count is taken. isAccessible lets
        // it be called whatever its visibility. Arguments are passed without conversion, so
        // callers must give the types the method declares.
        val m = bridge.javaClass.declaredMethods.first { it.name == method && it.parameterCount == args.size }
        m.isAccessible = true
        return m.invoke(bridge, *args)
    }

    /**
     * A main-frame GET with a user gesture and no redirect, as when the user taps a link.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** The WebView asks whether the app takes over a link the page follows. */
    fun follow(activity: MainActivity, url: String): Boolean {
        val webView = Host.webView(activity)
        // Returns the client's answer: true when the app handled the link itself, false when the
        // WebView should load it.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
    }

    fun loaded(activity: MainActivity): String? = shadowOf(Host.webView(activity)).lastLoadedUrl

    /** The user answers the last permission request, delivered as Android delivers it. */
    fun answer(activity: MainActivity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // A yes is also recorded as a grant on the application, so later permission checks in the
        // app see it.
        if (grant) shadowOf(Host.context).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // The answer goes through the request-code path that Android uses for requestPermissions,
        // with every asked permission given the same result.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data
        )
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
}
