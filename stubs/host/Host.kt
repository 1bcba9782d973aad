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
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Unlike a device, whose main looper runs tasks as soon as they are due, this looper only advances
 * on each pass of idleUntil, about every 10 ms of real time.
 */
object Host {
    /**
     * Runs the main looper until [done], failing after [timeoutMs] of real time. With [clockRuns] the
     * looper's clock follows real time, as on a device; without it only tasks already due run, so
     * tests set the clock themselves.
     */
    fun idleUntil(timeoutMs: Long = 20_000, clockRuns: Boolean = false, done: () -> Boolean) {
        val start = System.currentTimeMillis()
        var last = start
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (clockRuns) now - last else 0))
            last = now
            if (done()) return
            check(now - start < timeoutMs) { "timed out waiting on the app" }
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
