/*
 * The README's start command: starts the backend stand-in on loopback, then the app on its host
 * (Robolectric) as a launcher would, and prints what a person would see. Not one of the tests.
 */
package host

import backend.SiteBackend
import com.h5.shell.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        SiteBackend().listen(443).listen(8443).listen(8444, redirectTo = "https://localhost/").use { _ ->
            SiteBackend.trustInThisJvm()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.idleUntil(clockRuns = true) { Host.loadedUrl(activity) != null || Host.gateTexts(activity).isNotEmpty() }
            val webView = Host.webView(activity)
            // Unlike a person watching the screen, this reads the view tree once after the wait
            // and prints it; any screen without a WebView is reported as the gate.
            if (webView != null) {
                println("WebView loaded: ${Host.loadedUrl(activity)}")
                println("User-Agent: ${webView.settings.userAgentString}")
            } else {
                println("Gate screen: ${Host.gateTexts(activity).joinToString(" | ")}")
            }
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        }
    }
}
