/*
 * Lets JavaScript start, stop and cancel a screen recording. startRecording asks for
 * screen-capture permission and keeps its promise in pending. The permission result then passes
 * the grant to FeedbackRecordingService. That service's started callback settles the promise, and
 * its finished callback emits recordingFinished. The static flags on the service (requested,
 * active, cancelRequested) are shared state that blocks overlapping runs.
 */
package com.branolia.feedback

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LogFeedbackModule : Module() {
  /**
   * Holds the startRecording promise from the permission prompt until its result; while it is
   * non-null, another startRecording is rejected as busy.
   */
  private var pending: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("LogFeedback")
    Events("recordingFinished")

    AsyncFunction("startRecording") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null || pending != null || FeedbackRecordingService.requested || FeedbackRecordingService.active) {
        promise.reject("busy", "Recording is unavailable or already active.", null)
        return@AsyncFunction
      }
      pending = promise
      // Clears a cancel flag left over from an earlier run, which would otherwise make the coming
      // permission result return early.
      FeedbackRecordingService.cancelRequested = false
      val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      activity.startActivityForResult(manager.createScreenCaptureIntent(), request)
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { activity, result ->
      if (result.requestCode != request) {
        return@OnActivityResult
      }
      // A permission result that arrives with no pending promise is ignored.
      val promise = pending ?: return@OnActivityResult
      pending = null

      // cancel() has already rejected the promise
      if (FeedbackRecordingService.cancelRequested) {
        return@OnActivityResult
      }

      val data: Intent? = result.data
      if (result.resultCode != android.app.Activity.RESULT_OK || data == null) {
        promise.reject("cancelled", "Screen recording was cancelled.", null)
        return@OnActivityResult
      }

      FeedbackRecordingService.started = { message ->
        if (message == null) {
          promise.resolve(null)
        } else {
          promise.reject("recording", message, null)
        }
      }
      FeedbackRecordingService.finished = { evidence ->
        sendEvent("recordingFinished", evidence)
      }

      val service = Intent(activity, FeedbackRecordingService::class.java)
        .putExtra("resultCode", result.resultCode)
        .putExtra("data", data)

      // Set before the start so a new startRecording is refused as busy; if the start throws, it
      // is reset together with both callbacks.
      FeedbackRecordingService.requested = true
      try {
        // From API 26, a service that must run in the foreground is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          activity.startForegroundService(service)
        } else {
          activity.startService(service)
        }
      } catch (err: Exception) {
        FeedbackRecordingService.requested = false
        FeedbackRecordingService.started = null
        FeedbackRecordingService.finished = null
        promise.reject("recording", err.message ?: "Could not start recording.", err)
      }
    }

    AsyncFunction("stopRecording") {
      // Does nothing when no service instance exists.
      FeedbackRecordingService.instance?.finish(false)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancelRecording") {
      cancel()
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      cancel()
      // Drops the event callback so the service no longer emits through this destroyed module.
      FeedbackRecordingService.finished = null
    }
  }

  private fun cancel() {
    // pending stays set after this reject, so only the first cancel settles it; the permission
    // result clears it later and returns without settling again.
    if (!FeedbackRecordingService.cancelRequested) pending?.reject("cancelled", "Recording cancelled.", null)
    FeedbackRecordingService.cancelRequested = true
    FeedbackRecordingService.instance?.finish(true)
  }

  companion object {
    // request code for the screen capture permission activity
    private const val request = 6194
  }
}
