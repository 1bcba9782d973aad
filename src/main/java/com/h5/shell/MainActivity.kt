package com.h5.shell

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.ShellUpdateTarget
import com.h5.shell.runtime.DomainProber
import com.h5.shell.runtime.FailoverPolicy
import com.h5.shell.runtime.NavigationPolicy
import com.h5.shell.runtime.ShellConfig
import com.h5.shell.runtime.VersionGate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App shell: hosts an H5 site in a WebView, picks a live host from the
 * domain manifest with failover, routes navigations through
 * [NavigationPolicy] and applies the [VersionGate] decision.
 */
class MainActivity : Activity() {

  /**
   * SupervisorJob keeps one failed launch from cancelling the others. Main dispatcher lets
   * coroutines touch the views directly.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  private lateinit var webView: WebView
  private lateinit var swipe: SwipeRefreshLayout

  private var manifest: DomainManifest? = null
  private var navigationPolicy = NavigationPolicy(emptyList())
  private var currentHost: String? = null
  /**
   * Set by main-frame errors and cleared when the next page starts. onPageFinished reads it so a
   * failed load does not reset the backoff.
   */
  private var lastLoadFailed = false
  private var softPromptShown = false
  private var backoffMs = INITIAL_BACKOFF_MS

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    webView = WebView(this).also { configureWebView(it) }
    swipe = SwipeRefreshLayout(this).apply {
      addView(webView)
      setOnRefreshListener { webView.reload() }
    }
    setContentView(swipe)

    selectHostAndLoad()
  }

  /**
   * WebView configuration. The custom User-Agent segment identifies the
   * shell to the server.
   */
  private fun configureWebView(view: WebView) {
    view.apply {
      settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        loadWithOverviewMode = true
        useWideViewPort = true
        cacheMode = WebSettings.LOAD_DEFAULT
        mediaPlaybackRequiresUserGesture = MEDIA_PLAYBACK_REQUIRES_USER_GESTURE
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        setSupportMultipleWindows(true)
        // Append (do not clobber) the base UA; identifies the shell to the server.
        userAgentString = "$userAgentString H5Shell/mulaohu/1.0.0"
      }
      webViewClient = object : WebViewClient() {

        override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
          // Cleared here because this callback runs before any error callback for the same load.
          lastLoadFailed = false
        }

        override fun onPageFinished(v: WebView?, url: String?) {
          swipe.isRefreshing = false
          // Backoff resets only after a page finishes without a main-frame error.
          if (!lastLoadFailed) backoffMs = INITIAL_BACKOFF_MS
        }

        // Main-frame URL interception.
        override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
          // Returning false lets the WebView load the URL itself.
          if (!request.isForMainFrame) return false // let subresources flow
          return route(navigationPolicy.classifyMainFrame(request.url?.toString()))
        }

        // Network error on the main frame; fail over.
        override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
          if (request.isForMainFrame) {
            lastLoadFailed = true
            failoverToNextHost()
          }
        }

        // HTTP error status. Main frame only to avoid sub-resource noise.
        override fun onReceivedHttpError(v: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
          if (request.isForMainFrame &&
            FailoverPolicy.shouldFailoverOnHttpStatus(errorResponse.statusCode)
          ) {
            lastLoadFailed = true
            failoverToNextHost()
          }
        }

        // Render-process crash; rebuild the view rather than black-screen.
        override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
          rebuildWebViewAndReload()
          // Returning true marks the crash as handled. The crashed view must then not be used
          // again, which rebuildWebViewAndReload ensures.
          return true
        }
      }
      // Every window.open / target="_blank" gets a transport window whose URL is routed.
      webChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
          view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message
        ): Boolean {
          // Returning true promises a window, so routeNewWindow must always call sendToTarget.
          routeNewWindow(resultMsg)
          return true
        }
      }
    }
  }

  /** Apply a [NavigationPolicy] decision. Returns true if the nav was consumed. */
  private fun route(decision: NavigationPolicy.Decision): Boolean = when (decision) {
    is NavigationPolicy.Decision.StayInShell -> false
    is NavigationPolicy.Decision.OpenExternal -> { openExternally(decision.url); true }
    is NavigationPolicy.Decision.Consume -> true
  }

  /** Hand a URL to the system (real browser / other app). */
  private fun openExternally(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
      startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      // No handler installed; ignore.
    }
  }

  /**
   * Route a `window.open` / `target="_blank"`. A short-lived transport
   * WebView receives the new window's first URL, which is classified and
   * routed; the transport is then destroyed.
   */
  private fun routeNewWindow(resultMsg: Message) {
    val transport = WebView(this)
    transport.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
        route(navigationPolicy.classifyNewWindow(request.url?.toString()))
        // Destroy is posted so the WebView is not destroyed inside its own callback.
        v.post { v.destroy() }
        return true
      }
    }
    (resultMsg.obj as WebView.WebViewTransport).webView = transport
    resultMsg.sendToTarget()
  }

  /**
   * Select the best host via the manifest and start loading.
   * Runs the version gate first.
   */
  private fun selectHostAndLoad() {
    scope.launch {
      // A cached manifest is reused, so only the first call or a call with no manifest yet reads
      // ShellConfig. withContext resumes on Main, so useManifest runs on the UI thread.
      val m = manifest ?: withContext(Dispatchers.IO) {
        ShellConfig.currentManifest(applicationContext)
      }.also { useManifest(it) }

      // Version gate decides normal / full-takeover / nag / kill.
      val decision = VersionGate.evaluate(1, m.shell)
      // Killed and HardBlock return before probing, so no host is ever loaded for them.
      when (decision) {
        is VersionGate.Decision.Killed -> {
          val msg = decision.reason?.takeIf { it.isNotBlank() }
            ?: "\u6b64\u7248\u672c\u5df2\u505c\u6b62\u670d\u52a1\uff0c\u8bf7\u5b89\u88c5\u6700\u65b0\u7248\u7ee7\u7eed\u4f7f\u7528\u3002"
          renderBlockingGate(getString(R.string.app_name), msg)
          return@launch
        }
        is VersionGate.Decision.HardBlock -> {
          renderBlockingGate(
            getString(R.string.app_name),
            "\u6b64\u7248\u672c\u8fc7\u65e7\uff0c\u5fc5\u987b\u5347\u7ea7\u5230\u65b0\u7248\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528\u3002"
          )
          return@launch
        }
        is VersionGate.Decision.SoftPrompt -> {
          showSoftUpdatePrompt(decision.latest)
          // Fall through: soft prompt does not block browsing.
        }
        // None and SoftPrompt both continue to host probing.
        VersionGate.Decision.None -> Unit
      }

      // Race the manifest's hosts for the first alive one.
      val best = DomainProber.firstAliveRaced(m)
      if (best != null) {
        currentHost = best.host
        // Every host is loaded over HTTPS regardless of the manifest entry. Mixed content is also
        // refused in the settings.
        webView.loadUrl("https://${best.host}/")        // force HTTPS
      } else {
        retryWithBackoff()                              // 1s→2s→4s…
      }
    }
  }

  /** Move to the next alive host, skipping the current one. */
  private fun failoverToNextHost() {
    scope.launch {
      // Without a manifest there is nothing to fail over to, and no retry is scheduled.
      val m = manifest ?: return@launch
      val next = DomainProber.firstAliveRaced(m, skipHost = currentHost)
      if (next != null) {
        currentHost = next.host
        webView.loadUrl("https://${next.host}/")
      } else {
        retryWithBackoff()
      }
    }
  }

  /** Store the manifest and restrict in-shell navigation to its hosts. */
  private fun useManifest(manifest: DomainManifest) {
    this.manifest = manifest
    navigationPolicy = NavigationPolicy(manifest.entries.map { it.host })
  }

  /** Rebuild a replacement WebView and swap it in after a render crash. */
  private fun rebuildWebViewAndReload() {
    swipe.removeView(webView)
    webView.destroy()
    // Same configuration as the first view, so routing and failover keep working.
    webView = WebView(this).also { configureWebView(it) }
    swipe.addView(webView)
    val host = currentHost
    // Reloads the last chosen host without probing again. Host selection runs only if none was
    // chosen yet.
    if (host != null) webView.loadUrl("https://$host/") else selectHostAndLoad()
  }

  // ---- Native version gate ----

  /** Full-takeover: a native screen that navigation cannot escape. */
  private fun renderBlockingGate(title: String, message: String) {
    // Stop any in-flight page before the WebView is taken off screen by setContentView.
    webView.stopLoading()
    val layout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.BLACK)
      setPadding(GATE_PADDING_PX, GATE_PADDING_PX, GATE_PADDING_PX, GATE_PADDING_PX)
      addView(TextView(this@MainActivity).apply {
        text = title
        setTextColor(Color.WHITE)
        textSize = 20f
        gravity = Gravity.CENTER
      })
      addView(TextView(this@MainActivity).apply {
        text = message
        setTextColor(Color.LTGRAY)
        textSize = 15f
        gravity = Gravity.CENTER
        setPadding(0, 32, 0, 0)
      })
    }
    setContentView(layout)
  }

  /** Soft nag — lightweight, once per session. */
  private fun showSoftUpdatePrompt(latest: ShellUpdateTarget) {
    // The flag lives in this Activity instance, so a recreated Activity can show the prompt again.
    if (softPromptShown) return
    softPromptShown = true
    Toast.makeText(
      this,
      "有新版本（v${latest.versionCode}）可用，建议尽快升级。",
      Toast.LENGTH_LONG
    ).show()
  }

  // ---- Backoff retry (exponential 1s→2s→4s, capped) ----

  private fun retryWithBackoff() {
    scope.launch {
      // The current value is used first, then doubled. Waits go 1s, 2s, 4s … 32s, then 64s is
      // capped to 60s and stays there.
      delay(backoffMs)
      backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
      // Re-pull the manifest before retrying.
      useManifest(withContext(Dispatchers.IO) {
        ShellConfig.currentManifest(applicationContext)
      })
      selectHostAndLoad()
    }
  }

  override fun onBackPressed() {
    if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
  }

  override fun onDestroy() {
    // Cancel first so pending coroutines cannot call into the WebView after it is destroyed.
    scope.cancel()
    webView.destroy()
    super.onDestroy()
  }

  companion object {
    private const val INITIAL_BACKOFF_MS = 1_000L
    private const val MAX_BACKOFF_MS = 60_000L
    private const val GATE_PADDING_PX = 64
    const val MEDIA_PLAYBACK_REQUIRES_USER_GESTURE = true
  }
}
