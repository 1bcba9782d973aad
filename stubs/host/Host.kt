/*
 * Stand-in for the device that hosts the app: Robolectric runs the real ShellApp and MainActivity,
 * and this drives their main looper the way the device would while the probes work on the network.
 */
package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

object Host {
    /** Runs the main looper's due tasks until [done], failing after [timeoutMs] of real time. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting on the app" }
            Thread.sleep(10)
        }
    }

    /** The views of [activity]'s screen, depth first. */
    fun views(activity: Activity): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) {
            all += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.findViewById<View>(android.R.id.content)!!)
        return all
    }

    fun webView(activity: Activity): WebView? = views(activity).filterIsInstance<WebView>().firstOrNull()

    fun loadedUrl(activity: Activity): String? = webView(activity)?.let { shadowOf(it).lastLoadedUrl }

    /** The texts of a blocking gate screen, or empty while the site is shown. */
    fun gateTexts(activity: Activity): List<String> =
        if (webView(activity) != null) emptyList()
        else views(activity).filterIsInstance<TextView>().map { it.text.toString() }
}
