/*
 * Drives both modules end to end in Robolectric. The feedback recording goes through permission,
 * service start, a refused second start and stop. The PocketHost view goes through its page, a
 * post, a renderer crash and release. Each outcome is printed rather than asserted, while
 * SystemPart plays the system's part.
 */
package com.branolia

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.branolia.pocket.PocketHostView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Plays the Expo host: loads the modules that expo-module.config.json lists and drives them as the app's JavaScript would. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = AppContext(activity)
    host.onEvent = { name, body -> println("event $name: $body") }
    // Module classes come from the android.modules array of expo-module.config.json in the working
    // directory, so a module not listed there is never installed.
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until modules.length()) {
      host.install(Class.forName(modules.getString(i)).getDeclaredConstructor().newInstance() as Module)
    }

    val start = host.call("LogFeedback", "startRecording")
    println("startRecording: ${start.outcome ?: "pending, screen capture asked"}")
    // 6194 is the request code that the recording's permission request carries, as the module test
    // checks; results under other codes are ignored.
    host.onActivityResult(activity, 6194, Activity.RESULT_OK, SystemPart.grantedCapture())
    SystemPart.runStartedService(activity)
    println("permission granted, service created: startRecording ${start.outcome}")
    // A second start while a recording is active is rejected as busy.
    println("startRecording again: ${host.call("LogFeedback", "startRecording").outcome}")
    // Two seconds of main-looper time pass, so the finished recording reports durationMs 2000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    println("stopRecording: ${host.call("LogFeedback", "stopRecording").outcome}")

    val view = host.createView("PocketHost")
    activity.setContentView(view)
    shadowOf(Looper.getMainLooper()).idle()
    val webView = (view as PocketHostView).getChildAt(0) as WebView
    val client = shadowOf(webView).webViewClient
    // The page is served by the client's request interception, not fetched from the network.
    val page = client.shouldInterceptRequest(webView, SystemPart.request(PocketHostView.PAGE))!!
    println("${PocketHostView.PAGE}: ${page.mimeType}, ${page.data.readBytes().size} bytes")
    val post = host.call("PocketHost", "post", view, "hello")
    println("post before any page message: ${post.outcome}, ${ShadowLog.getLogsForTag("PocketHost").last().msg}")
    client.onRenderProcessGone(webView, SystemPart.rendererCrashed)
    shadowOf(Looper.getMainLooper()).idle()
    host.destroyView("PocketHost", view)
    println("released: ${view.childCount} WebView left")
  }
}
