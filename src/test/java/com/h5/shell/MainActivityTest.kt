/*
 * Robolectric tests that launch MainActivity against SiteBackend on loopback and check how the
 * shell picks a host, gates old versions, fails over, retries, routes links and rebuilds after a
 * renderer crash. A test may first write a manifest through ManifestStore, because each launch
 * reads whatever is stored at that moment. It then launches, waits through Host until a page is
 * loaded or gate texts appear, and calls the WebView's client and chrome-client callbacks directly
 * to produce network errors, navigations, popups and crashes. Results are read from the shadow
 * WebView, the activity's started intents and ShadowToast.
 */
package com.h5.shell

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.SiteBackend
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import com.h5.shell.protocol.ShellControl
import com.h5.shell.protocol.ShellKillRange
import com.h5.shell.protocol.ShellUpdateTarget
import com.h5.shell.runtime.ManifestStore
import host.Host
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Created before and closed after every test, so each test gets fresh servers and the ports
     * are free again for the next one.
     */
    private lateinit var backend: SiteBackend

    /** Started in the sandbox, so that TLS runs on the providers the app sees. */
    @Before
    fun startBackend() {
        backend = SiteBackend().listen(443).listen(8443).listen(8444, redirectTo = "https://localhost/")
        // Makes connections that use HttpsURLConnection's default socket factory accept the
        // backend's self-signed certificate for localhost.
        SiteBackend.trustInThisJvm()
    }

    @After
    fun stopBackend() = backend.close()

    companion object {
        // Compared with assertEquals against the gate's second text, so it must match the app's
        // default kill message character for character.
        private const val DEFAULT_KILL_TEXT = "\u6b64\u7248\u672c\u5df2\u505c\u6b62\u670d\u52a1\uff0c\u8bf7\u5b89\u88c5\u6700\u65b0\u7248\u7ee7\u7eed\u4f7f\u7528\u3002"
        // Expected gate text when the app's version is below minVersion, also compared exactly.
        private const val HARD_BLOCK_TEXT = "\u6b64\u7248\u672c\u8fc7\u65e7\uff0c\u5fc5\u987b\u5347\u7ea7\u5230\u65b0\u7248\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528\u3002"
    }

    /**
     * Writes the manifest for the next launch. Hosts get role origin and order 1, 2, 3 in argument
     * order, issuedAt is 0, and the site key defaults to mulaohu, the key in the shell's
     * User-Agent. Each call must replace what an earlier call stored, as the same-site test relies
     * on.
     */
    private fun store(version: Int, vararg hosts: String, siteKey: String = "mulaohu", shell: ShellControl? = null) =
        ManifestStore(RuntimeEnvironment.getApplication()).put(
            DomainManifest(siteKey, version, 0, hosts.mapIndexed { i, h -> DomainManifestEntry(h, "origin", i + 1) }, shell = shell),
        )

    /**
     * setup() takes the activity through create, start, resume and visible before the helper
     * returns it.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Launches and waits until the site is loaded; returns the activity and its WebView. */
    private fun launchLoaded(): Pair<MainActivity, WebView> {
        val activity = launch()
        Host.idleUntil { Host.loadedUrl(activity) != null }
        return activity to Host.webView(activity)!!
    }

    /**
     * Launches an activity expected to stop at the version gate and returns the gate's texts,
     * title first. The WebView is read from the private webView field by reflection, so renaming
     * that field breaks these tests at run time, not at compile time.
     */
    private fun launchGated(): Pair<List<String>, WebView> {
        val activity = launch()
        Host.idleUntil { Host.gateTexts(activity).isNotEmpty() }
        val webView = MainActivity::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(activity) as WebView
        return Host.gateTexts(activity) to webView
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary: always a GET with a
     * gesture, no headers and no redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True only when the main looper's next scheduled task is exactly ms past the current uptime.
     * For example, a retry posted at uptime 10_000 with a 1_000 delay gives 11_000 - 10_000 =
     * 1_000. Any other task scheduled earlier makes it false.
     */
    private fun nextRetryIn(ms: Long) =
        shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() == ms

    /** Waits a moment with the looper running and checks the WebView kept [url]. */
    private fun assertStaysOn(url: String, webView: WebView) {
        // Uses wall-clock time, so the wait spans real time in which a failover, had one been
        // started, could complete before the URL is checked.
        val end = System.currentTimeMillis() + 700
        Host.idleUntil { System.currentTimeMillis() > end }
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }

    /** The factory manifest's first alive host is loaded over HTTPS with the shell's User-Agent. */
    @Test
    fun loadsFirstAliveHostWithShellUserAgent() {
        val (_, webView) = launchLoaded()
        // With no stored manifest the factory manifest decides, and its first alive host is
        // localhost on 443.
        assertEquals("https://localhost/", shadowOf(webView).lastLoadedUrl)
        // The suffix carries the site key and the app's version name after the WebView's default
        // string.
        assertTrue(webView.settings.userAgentString.endsWith(" H5Shell/mulaohu/1.0.0"))
    }

    @Test
    fun storedManifestWinsOnlyForSameSiteAndNoLowerVersion() {
        store(2, "localhost:8443")
        // Version 2 beats the factory manifest, so its only host, localhost:8443, is loaded.
        assertEquals("https://localhost:8443/", Host.loadedUrl(launchLoaded().first))
        store(0, "localhost:8443")
        // Version 0 replaces the stored version 2 but loses to the factory manifest, so localhost
        // is loaded again.
        assertEquals("https://localhost/", Host.loadedUrl(launchLoaded().first))
        store(5, "localhost:8443", siteKey = "other")
        // A higher version of another site is ignored altogether.
        assertEquals("https://localhost/", Host.loadedUrl(launchLoaded().first))
    }

    /** A kill range blocks with its reason, or the default text when the reason is blank. */
    @Test
    fun killRangeBlocksWithReasonOrDefault() {
        // Range 1..1 covers version code 1, the code these tests run as. The texts are the title
        // and the range's reason, and no URL is ever loaded.
        store(2, "localhost", shell = ShellControl(killSwitch = listOf(ShellKillRange(1, 1, "maintenance"))))
        val (texts, webView) = launchGated()
        assertEquals(listOf("H5 Shell", "maintenance"), texts)
        assertNull(shadowOf(webView).lastLoadedUrl)
        // A reason made only of a space counts as blank and falls back to the default text.
        store(2, "localhost", shell = ShellControl(killSwitch = listOf(ShellKillRange(1, 1, " "))))
        assertEquals(listOf("H5 Shell", DEFAULT_KILL_TEXT), launchGated().first)
    }

    @Test
    fun belowMinVersionBlocksWithoutLoading() {
        // minVersion 2 is above the app's code 1, so the shell blocks and loads nothing.
        store(2, "localhost", shell = ShellControl(minVersion = 2))
        val (texts, webView) = launchGated()
        assertEquals(listOf("H5 Shell", HARD_BLOCK_TEXT), texts)
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun newerLatestShowsToastAndStillLoads() {
        // latest 2 exceeds the app's code 1, so exactly one toast naming v2 appears and the host
        // still loads.
        store(2, "localhost", shell = ShellControl(latest = ShellUpdateTarget(versionCode = 2)))
        val (activity, _) = launchLoaded()
        assertEquals("https://localhost/", Host.loadedUrl(activity))
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("v2"))
    }

    /** Main-frame network errors and 5xx move to the next alive host; 403 and sub-resources don't. */
    @Test
    fun mainFrameFailuresMoveToNextAliveHost() {
        val (activity, webView) = launchLoaded()
        val client = shadowOf(webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "lookup failed"
        }
        // A main-frame 403 and a failed sub-resource script must both leave the page where it is.
        client.onReceivedHttpError(webView, request("https://localhost/"), WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null))
        client.onReceivedError(webView, request("https://localhost/a.js", mainFrame = false), error)
        assertStaysOn("https://localhost/", webView)

        // A DNS failure on the main frame moves to localhost:8443, the next alive host, and a 503
        // there wraps round to localhost.
        client.onReceivedError(webView, request("https://localhost/"), error)
        Host.idleUntil { Host.loadedUrl(activity) == "https://localhost:8443/" }
        client.onReceivedHttpError(webView, request("https://localhost:8443/"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        Host.idleUntil { Host.loadedUrl(activity) == "https://localhost/" }
    }

    /** With no host alive the shell retries after 1 s, then 2 s; the update toast shows once. */
    @Test
    fun noAliveHostRetriesWithDoublingBackoff() {
        // localhost:8449 has no listener, so no host is alive. The manifest also offers update 2,
        // so the toast count can be checked across retries.
        store(2, "localhost:8449", shell = ShellControl(latest = ShellUpdateTarget(versionCode = 2)))
        val activity = launch()
        Host.idleUntil { nextRetryIn(1_000) }
        // Advancing the looper clock by 1 s runs the first retry, which must schedule the next one
        // 2 s ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        Host.idleUntil { nextRetryIn(2_000) }
        assertNull(Host.loadedUrl(activity))
        // One toast only, however many retries run.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /** A host that probes alive but whose page keeps failing is also retried after 1 s, then 2 s. */
    @Test
    fun failingPagesOfAnAliveHostStillDoubleTheBackoff() {
        store(2, "localhost")
        val (activity, webView) = launchLoaded()
        val client = shadowOf(webView).webViewClient
        val unavailable = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)
        // With a single host, a 503 leaves nothing to fail over to, so a retry is scheduled
        // instead.
        client.onReceivedHttpError(webView, request("https://localhost/"), unavailable)
        Host.idleUntil { nextRetryIn(1_000) }
        webView.loadUrl("about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        Host.idleUntil { Host.loadedUrl(activity) == "https://localhost/" }
        client.onReceivedHttpError(webView, request("https://localhost/"), unavailable)
        // A second failure doubles the delay, and the longer timeout leaves room for the retry's
        // probing.
        Host.idleUntil(timeoutMs = 5_000) { nextRetryIn(2_000) }
    }

    /** Manifest hosts stay in the shell, other web links go to the system, other schemes are eaten. */
    @Test
    fun routesMainFrameNavigations() {
        val (activity, webView) = launchLoaded()
        val client = shadowOf(webView).webViewClient
        // Host comparison ignores case, so LOCALHOST stays in the shell; false means the WebView
        // loads the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://LOCALHOST/page")))
        // Sub-frames are not overridden, even on a foreign host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/frame", mainFrame = false)))
        // javascript: is swallowed without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A foreign https link is handed to the system as ACTION_VIEW with the exact URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/x")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example/x", intent.dataString)
    }

    @Test
    fun newWindowsAlwaysOpenExternally() {
        val (activity, webView) = launchLoaded()
        // onCreateWindow must place a new WebView in the transport carried by the message and
        // return true.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        // The popup's client overrides every load, even one on a manifest host, and sends it out
        // as a view intent.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://localhost/popup")))
        assertEquals("https://localhost/popup", shadowOf(activity).nextStartedActivity.dataString)
    }

    /** After a render crash a new, equally configured WebView reloads the current host. */
    @Test
    fun renderCrashRebuildsWebViewAndReloads() {
        val (activity, webView) = launchLoaded()
        // Returning true tells the platform the app handled the renderer's death, so the app
        // process is not killed.
        val handled = shadowOf(webView).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(handled)
        val fresh = Host.webView(activity)!!
        // The old view is destroyed and replaced. The new one gets the same User-Agent and the
        // same routing client, and reloads the current host.
        assertNotSame(webView, fresh)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals("https://localhost/", shadowOf(fresh).lastLoadedUrl)
        assertTrue(fresh.settings.userAgentString.endsWith(" H5Shell/mulaohu/1.0.0"))
        assertTrue(shadowOf(fresh).webViewClient.shouldOverrideUrlLoading(fresh, request("https://other.example/")))
    }

    /** Pulling down reloads; back walks the WebView's history, then leaves the activity. */
    @Test
    fun pullReloadsAndBackWalksHistory() {
        val (activity, webView) = launchLoaded()
        // The WebView sits directly inside the SwipeRefreshLayout.
        val swipe = webView.parent as SwipeRefreshLayout
        swipe.isRefreshing = true
        // The listener the pull gesture ends in; Robolectric runs no view animation to reach it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A pull reloads the current page rather than loading a URL.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Finishing the page load is what ends the refresh spinner.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://localhost/")
        assertFalse(swipe.isRefreshing)

        // With history, back goes back one page and keeps the activity; without history, back
        // finishes the activity.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
