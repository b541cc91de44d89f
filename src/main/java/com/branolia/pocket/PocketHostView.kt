/*
 * Hosts one WebView that loads a bundled page through an asset loader and relays string messages
 * between that page and React through two view events. mount builds the WebView, registers the
 * message listener or emits an unsupported ready message, and loads PAGE. The listener stores the
 * page's reply proxy, which post then uses to send messages back. When the renderer dies, the
 * client tears the view down, emits onRestart and schedules a fresh mount unless release has
 * already run.
 */
package com.branolia.pocket

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.viewevent.ViewEventCallback
import expo.modules.kotlin.views.ExpoView

/**
 * Hosts one WebView over trusted assets served on https://appassets.androidplatform.net/pocket.
 * It only carries messages between the trusted page and React.
 */
class PocketHostView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {

  /**
   * Each accepted page message reaches React as a map with its string under "data".
   */
  private val onPageMessage: ViewEventCallback<Map<String, Any>> by EventDispatcher()
  private val onRestart: ViewEventCallback<Map<String, Any>> by EventDispatcher()

  /**
   * Gates both remote content debugging and crashForTest.
   */
  private val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  private val loader = WebViewAssetLoader.Builder()
    .setDomain(DOMAIN)
    .addPathHandler("/pocket/", AssetsUnder(context, "pocket"))
    .build()

  private var webView: WebView? = null
  /**
   * Set only by a main-frame message from ORIGIN; until then, and after unmount, post drops
   * messages.
   */
  private var reply: JavaScriptReplyProxy? = null
  /**
   * Never reset once true, so it permanently blocks remounts.
   */
  private var released = false

  init {
    WebView.setWebContentsDebuggingEnabled(debuggable)
    mount()
  }

  /**
   * Messages are not queued: anything sent before the page's first message is lost.
   */
  fun post(message: String) {
    val target = reply
    if (target == null) {
      Log.w(TAG, "no runtime page yet, message dropped")
      return
    }
    target.postMessage(message)
  }

  fun crashForTest() {
    // Builds that are not debuggable ignore this call.
    if (debuggable) webView?.loadUrl("chrome://crash")
  }

  fun release() {
    // Set before unmount so that a later renderer-gone callback or an already queued mount does
    // nothing.
    released = true
    unmount()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun mount() {
    val view = WebView(context)
    view.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowFileAccess = false
      allowContentAccess = false
      setSupportMultipleWindows(false)
      javaScriptCanOpenWindowsAutomatically = false
      // Every asset is same-origin; refuse mixed content anyway.
      mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    view.webViewClient = Client()

    // Capability check before any page work: a WebView without
    // the listener must surface unsupported, never a half-working page.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // React receives the same ready message shape as from a real page, with every capability
      // off, once mounted: mount runs from the constructor, before React knows the view.
      post { onPageMessage(mapOf("data" to UNSUPPORTED)) }
    } else {
      // The origin is both allowed by the rule set and rechecked in the callback, and subframes
      // are ignored; each accepted message replaces reply with the latest proxy, for example after
      // a remount.
      WebViewCompat.addWebMessageListener(view, BRIDGE, setOf(ORIGIN)) { _, message, sourceOrigin, isMainFrame, replyProxy ->
        if (!isMainFrame || sourceOrigin.toString() != ORIGIN) return@addWebMessageListener
        reply = replyProxy
        message.data?.let { onPageMessage(mapOf("data" to it)) }
      }
    }

    addView(view, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ))
    // Assigned before loading so that onRenderProcessGone's identity check matches this view.
    webView = view
    view.loadUrl(PAGE)
  }

  private fun unmount() {
    // Cleared before the view is destroyed so that post drops messages rather than sending them to
    // a dead page.
    reply = null
    webView?.let {
      removeView(it)
      it.destroy()
    }
    webView = null
  }

  /** Only trusted assets, never a path escape. */
  private class AssetsUnder(private val context: Context, private val folder: String) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
      // Rejects any path with two consecutive dots, including names like a..b.
      if (path.contains("..")) return null
      return try {
        // The path is relative to /pocket/, so "index.html" opens assets/pocket/index.html; a
        // missing asset yields null.
        val stream = context.assets.open("$folder/$path")
        WebResourceResponse(mime(path), null, stream)
      } catch (_: Exception) {
        null
      }
    }

    /**
     * The extension is taken after the last dot, for example "js/app.min.js" gives "js"; a name
     * with no dot yields the whole name and falls to octet-stream.
     */
    private fun mime(path: String): String =
      when (Uri.parse(path).lastPathSegment?.substringAfterLast('.')) {
        "js" -> "text/javascript"
        "wasm" -> "application/wasm"
        "json" -> "application/json"
        "html" -> "text/html"
        else -> "application/octet-stream"
      }
  }

  private inner class Client : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
      loader.shouldInterceptRequest(request.url)

    /**
     * Returning true cancels every navigation except one to PAGE itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
      request.url.toString() != PAGE

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
      // A callback from an older, replaced WebView is claimed as handled without touching the
      // current one.
      if (view != webView) return true
      // The crash flag exists only from API 26, so older devices report false.
      val didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()
      Log.w(TAG, "renderer gone (crash=$didCrash), mounting a new WebView")
      unmount()
      // Never resurrect a destroyed/released page surface from a stale crash callback.
      if (released) return true
      onRestart(mapOf("didCrash" to didCrash))
      // The remount runs from the message queue after this callback returns, so released is
      // checked again in case release ran in between.
      post {
        if (!released) mount()
      }
      return true
    }
  }

  companion object {
    private const val TAG = "PocketHost"
    private const val DOMAIN = "appassets.androidplatform.net"
    const val ORIGIN = "https://$DOMAIN"
    const val PAGE = "$ORIGIN/pocket/index.html"
    private const val BRIDGE = "pocketHost"
    /**
     * Same shape as a page's ready message, with every capability turned off.
     */
    private const val UNSUPPORTED =
      """{"type":"ready","caps":{"origin":"none","indexedDB":false,"wasm":false,"worker":false}}"""
  }
}
