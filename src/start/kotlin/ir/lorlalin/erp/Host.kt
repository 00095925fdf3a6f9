// The host's part of starting the app under Robolectric (external storage, a network, the
// launcher's start of MainActivity), for the start command (Launch) and the tests.
package ir.lorlalin.erp

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    val context: Application get() = RuntimeEnvironment.getApplication()

    lateinit var controller: ActivityController<MainActivity>

    fun setNetwork(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts MainActivity; permissions in granted are the user's earlier answers. */
    fun start(
        intent: Intent = Intent(context, MainActivity::class.java),
        online: Boolean = true,
        granted: List<String> = emptyList()
    ): MainActivity {
        ShadowEnvironment.addExternalDir("external")
        setNetwork(online)
        shadowOf(context).grantPermissions(*granted.toTypedArray())
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)!!

    /** The activities the app started, in the order it started them. */
    fun started(activity: MainActivity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

    /** The texts a view shows, its children's in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
