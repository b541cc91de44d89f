/*
 * Tests the recording module through AppContext, with SystemPart playing the permission screen and
 * the service start. Each test gets a fresh activity and host, records every event in events, and
 * destroys the host afterwards, which leaves no recording active. Outcomes are read from the
 * Promise strings, and the service's companion flags show whether a recording is active.
 */
package com.branolia.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.branolia.SystemPart
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogFeedbackModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = AppContext(activity)
  private val events = mutableListOf<Pair<String, Any?>>()

  init {
    host.onEvent = { name, body -> events += name to body }
    host.install(LogFeedbackModule())
  }

  @After
  fun destroy() = host.destroy()

  private fun call(function: String) = host.call("LogFeedback", function)

  /**
   * The result is sent under request code 6194, the code the module's permission activity was
   * started with; data can be null or empty to test failures.
   */
  private fun grant(data: Intent? = SystemPart.grantedCapture()) =
    host.onActivityResult(activity, 6194, Activity.RESULT_OK, data)

  /**
   * Runs the whole start: the call, the grant, then onStartCommand, which settles the promise.
   */
  private fun start(data: Intent? = SystemPart.grantedCapture()): Promise =
    call("startRecording").also {
      grant(data)
      SystemPart.runStartedService(activity)
    }

  /** Writes the file, as MediaRecorder does on a device and Robolectric's doesn't. */
  private fun writeRecording() = FeedbackRecordingService::class.java.getDeclaredField("file")
    .apply { isAccessible = true }
    .get(FeedbackRecordingService.instance).let { it as File }
    .apply { createNewFile() }

  @Test
  fun grantedStartResolvesOnceTheServiceRecords() {
    val start = call("startRecording")
    assertEquals(6194, shadowOf(activity).nextStartedActivityForResult.requestCode)
    grant()
    // The grant alone leaves the promise pending; it settles only when the service reports through
    // started.
    assertNull(start.outcome)
    SystemPart.runStartedService(activity)
    assertEquals("resolved null", start.outcome)
    assertTrue(FeedbackRecordingService.active)
  }

  @Test
  fun stopSendsTheRecordedFile() {
    start()
    val file = writeRecording()
    // With Robolectric's paused looper, idling advances SystemClock, so the reported duration is
    // exactly 1500.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    call("stopRecording")
    val evidence = mapOf("uri" to Uri.fromFile(file).toString(), "durationMs" to 1500L)
    assertEquals(listOf("recordingFinished" to evidence), events)
    assertTrue(file.exists() && file.parentFile == activity.cacheDir && file.name.endsWith(".mp4"))
    assertFalse(FeedbackRecordingService.active)
  }

  @Test
  fun cancelRejectsAPendingStartAndDeletesARecording() {
    val pending = call("startRecording")
    // A cancel before the grant rejects with code cancelled, and the later grant starts no
    // service.
    call("cancelRecording")
    assertEquals("rejected cancelled: Recording cancelled.", pending.outcome)
    grant()
    assertNull(shadowOf(activity).nextStartedService)

    start()
    val file = writeRecording()
    call("cancelRecording")
    assertFalse(file.exists() || FeedbackRecordingService.active)

    // After the permission, before the service has started: the service honours it.
    val late = call("startRecording")
    grant()
    call("cancelRecording")
    SystemPart.runStartedService(activity)
    // The code is recording, not cancelled, because the rejection comes through the service's
    // started callback with the message of its cancelRequested check.
    assertEquals("rejected recording: Recording cancelled.", late.outcome)
    assertNull(FeedbackRecordingService.instance)
    assertEquals(listOf<Any>(), events)
  }

  @Test
  fun destroyCancelsAndDropsTheListener() {
    start()
    // The host's destroy runs the module's OnDestroy, which clears finished and ends the recording
    // without an event.
    host.destroy()
    assertFalse(FeedbackRecordingService.active)
    assertNull(FeedbackRecordingService.finished)
    assertEquals(listOf<Any>(), events)
  }

  @Test
  fun busyWithoutActivityAndWhilePendingRequestedOrActive() {
    val busy = "rejected busy: Recording is unavailable or already active."
    // A host with no activity cannot ask for the permission, so the start is rejected as busy.
    val noActivity = AppContext(null).apply { install(LogFeedbackModule()) }
    assertEquals(busy, noActivity.call("LogFeedback", "startRecording").outcome)
    // Busy holds at each stage: request pending, permission granted but service not yet started,
    // and recording active.
    call("startRecording")
    assertEquals(busy, call("startRecording").outcome)
    grant()
    assertEquals(busy, call("startRecording").outcome)
    SystemPart.runStartedService(activity)
    assertEquals(busy, call("startRecording").outcome)
  }

  @Test
  fun refusedPermissionAndFailedStartReject() {
    val refused = call("startRecording")
    // A result under another request code is ignored and leaves the promise pending.
    host.onActivityResult(activity, 1, Activity.RESULT_OK, SystemPart.grantedCapture())
    assertNull(refused.outcome)
    host.onActivityResult(activity, 6194, Activity.RESULT_CANCELED, null)
    assertEquals("rejected cancelled: Screen recording was cancelled.", refused.outcome)

    // An empty data intent yields no projection, so the service rejects; its release resets the
    // flags, and the next start is pending again.
    assertEquals("rejected recording: Screen capture was not granted.", start(Intent()).outcome)
    assertNull(call("startRecording").outcome)
  }
}
