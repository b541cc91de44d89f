/*
 * Plays the system's side of the two modules for Robolectric: a granted screen-capture result, the
 * creation of the started recording service, WebView requests and a renderer crash.
 */
package com.branolia

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import com.branolia.feedback.FeedbackRecordingService
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the system does around the modules and Robolectric lacks; shared by the tests and Example. */
object SystemPart {
  /** The result of a granted screen capture: it carries the system's projection token. */
  fun grantedCapture(): Intent {
    val token = Binder()
    // The system's projection: the service only starts and stops it.
    val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, _, _ -> null }
    token.attachInterface(projection as IInterface, IMediaProjection::class.java.name)
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
  }

  /** Creates the service that the module started, as the system would. */
  fun runStartedService(activity: Activity) {
    // nextStartedService consumes the intent, so each call creates the service for one start only,
    // and it must follow the module's start.
    Robolectric.buildService(FeedbackRecordingService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
  }

  /** A WebView request for [url], as the WebView hands one to its client. */
  fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
    Uri.parse(url)
  } as WebResourceRequest

  /** What the WebView reports when its renderer crashed. */
  val rendererCrashed = object : RenderProcessGoneDetail() {
    // didCrash true marks a renderer crash, not a renderer the system killed.
    override fun didCrash() = true
    override fun rendererPriorityAtExit() = 0
  }
}
