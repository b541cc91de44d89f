/*
 * Tests PocketHostView through AppContext. Each test mounts a fresh view in an activity and idles
 * the main looper, so the page load and its first message have run. Requests go straight to the
 * WebView's client, taken from the Robolectric shadow, to check which assets are served, which
 * navigations are allowed, how a renderer crash restarts the view and how release ends it for
 * good.
 */
package com.branolia.pocket

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.webkit.WebView
import com.branolia.SystemPart.rendererCrashed
import com.branolia.SystemPart.request
import com.branolia.pocket.PocketHostView.Companion.ORIGIN
import com.branolia.pocket.PocketHostView.Companion.PAGE
import expo.modules.kotlin.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PocketHostModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = AppContext(activity)
  private val events = mutableListOf<Pair<String, Any?>>()
  private val view: PocketHostView
  /**
   * Read afresh on each use because a restart replaces the child WebView.
   */
  private val webView get() = view.getChildAt(0) as WebView
  private val client get() = shadowOf(webView).webViewClient

  init {
    host.onEvent = { name, body -> events += name to body }
    host.install(PocketHostModule())
    // The view is attached to the activity's window, since events from a detached view never reach
    // onEvent.
    view = host.createView("PocketHost") as PocketHostView
    activity.setContentView(view)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Null means the client declines the request, which the WebView takes as a normal network load.
   */
  private fun fetch(url: String) = client.shouldInterceptRequest(webView, request(url))

  private fun lastLog() = ShadowLog.getLogsForTag("PocketHost").last().msg

  @Test
  fun mountLoadsThePageAndReportsNoListener() {
    assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
    // The page's ready message reaches onPageMessage as the raw JSON string under data.
    val ready = """{"type":"ready","caps":{"origin":"none","indexedDB":false,"wasm":false,"worker":false}}"""
    assertEquals(listOf("onPageMessage" to mapOf("data" to ready)), events)
  }

  @Test
  fun servesTrustedAssetsWithTheirTypeAndOnlyThePageNavigates() {
    val page = fetch(PAGE)!!
    assertEquals("text/html", page.mimeType)
    assertTrue(page.data.readBytes().decodeToString().contains("pocketHost.postMessage"))
    // Types follow the file extension, and a name without one gets application/octet-stream.
    val types = mapOf(
      "a.js" to "text/javascript", "a.wasm" to "application/wasm", "a.json" to "application/json",
      "data" to "application/octet-stream"
    )
    types.forEach { (name, type) -> assertEquals(type, fetch("$ORIGIN/pocket/$name")?.mimeType) }
    // A path with .. is refused even though it resolves back to the page, and a missing asset
    // gives null rather than an empty response.
    assertNull(fetch("$ORIGIN/pocket/../pocket/index.html"))
    assertNull(fetch("$ORIGIN/pocket/missing.js"))

    // false lets the WebView load the page itself; true blocks any other navigation, even to an
    // asset of the same origin.
    assertFalse(client.shouldOverrideUrlLoading(webView, request(PAGE)))
    assertTrue(client.shouldOverrideUrlLoading(webView, request("$ORIGIN/pocket/a.js")))
  }

  @Test
  fun postBeforeAnyPageMessageIsDropped() {
    assertEquals("resolved null", host.call("PocketHost", "post", view, "hello").outcome)
    assertEquals("no runtime page yet, message dropped", lastLog())
  }

  @Test
  fun rendererGoneRestartsWithAFreshWebViewUnlessReleased() {
    val crashed = webView
    assertTrue(client.onRenderProcessGone(crashed, rendererCrashed))
    shadowOf(Looper.getMainLooper()).idle()
    // events is ready, onRestart, ready, so this checks both that the restart event comes second
    // and that the fresh page sends the same ready message.
    assertEquals(listOf("onRestart" to mapOf("didCrash" to true), events[0]), events.drop(1))
    assertTrue(shadowOf(crashed).wasDestroyCalled())
    assertNotSame(crashed, webView)
    assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)

    // A crash just before release: the restart posted to the main looper must add no WebView once
    // the view is released.
    client.onRenderProcessGone(webView, rendererCrashed)
    host.destroyView("PocketHost", view)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, view.childCount)
  }

  @Test
  fun releaseDestroysTheWebViewForGood() {
    val released = webView
    val client = client
    host.destroyView("PocketHost", view)
    assertEquals(0, view.childCount)
    assertTrue(shadowOf(released).wasDestroyCalled())
    events.clear()
    // A crash reported after release sends no event.
    client.onRenderProcessGone(released, rendererCrashed)
    assertEquals(listOf<Any>(), events)
  }

  @Test
  fun crashForTestOnlyInDebuggableBuilds() {
    host.call("PocketHost", "crashForTest", view)
    assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
    activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val debuggable = host.createView("PocketHost") as PocketHostView
    host.call("PocketHost", "crashForTest", debuggable)
    assertEquals("chrome://crash", shadowOf(debuggable.getChildAt(0) as WebView).lastLoadedUrl)
  }
}
