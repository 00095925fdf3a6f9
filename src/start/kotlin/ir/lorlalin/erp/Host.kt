// The host's part of starting the app under Robolectric, for the start command (Launch) and the tests.
package ir.lorlalin.erp

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: external storage and a network, then the launcher's start of MainActivity. */
object Host {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun setNetwork(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun start(intent: Intent = Intent(context, MainActivity::class.java), online: Boolean = true): MainActivity {
        ShadowEnvironment.addExternalDir("external")
        setNetwork(online)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    /** Calls a page bridge's method as the page would. */
    fun bridge(activity: MainActivity, name: String, method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(webView(activity)).getJavascriptInterface(name)
        val m = bridge.javaClass.declaredMethods.first { it.name == method }
        m.isAccessible = true
        return m.invoke(bridge, *args)
    }
}
