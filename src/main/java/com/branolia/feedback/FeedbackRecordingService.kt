/*
 * Runs a screen recording as a foreground service and reports back through static callbacks in the
 * companion object. A start command goes foreground, builds a MediaProjection, a MediaRecorder
 * writing to the cache dir and a VirtualDisplay that mirrors the screen into the recorder's
 * surface, then reports once through started. While recording, instance points at the service.
 * finish(), called from outside or by the projection's stop, releases everything and either
 * deletes the file or passes its URI and duration to finished. The companion flags live outside
 * any instance, so the code that starts the service sees them too.
 */
package com.branolia.feedback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import java.io.File

/**
 * Foreground service that records the screen into an .mp4 in the cache dir while LogFeedbackModule
 * asks it to. It reports its start through [started] and the finished recording through [finished].
 */
class FeedbackRecordingService : Service() {
  private var projection: MediaProjection? = null
  private var recorder: MediaRecorder? = null
  private var display: VirtualDisplay? = null
  private var file: File? = null
  private var startedAt = 0L

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * The start callback is read and cleared before anything can fail, so each start command calls
   * it at most once: with null on success, or with an error message.
   */
  override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
    val report = started
    started = null
    try {
      // Foreground first: the system requires it before the projection, and even when cancelled.
      goForeground()
      // A cancel that arrives after the permission but before this command ends here: the throw
      // goes through the catch below, which releases and reports "Recording cancelled.".
      check(!cancelRequested) { "Recording cancelled." }
      record(intent)
      // These are set only after record() returned, so finish() ignores a service whose start
      // failed.
      instance = this
      active = true
      requested = false
      report?.invoke(null)
    } catch (err: Exception) {
      // record() may already have named an output file before failing; deleting it leaves no
      // partial recording in the cache dir.
      file?.delete()
      file = null
      release()
      report?.invoke(err.message ?: "Could not start recording.")
    }
    // Not sticky: after the process is killed, the system does not restart the service with a null
    // intent.
    return START_NOT_STICKY
  }

  /** Ends the recording; [cancelled] deletes the file, otherwise [finished] gets the evidence. */
  fun finish(cancelled: Boolean) {
    // A stopped projection calls back here too, after the recording has already ended.
    if (instance !== this) return
    // file is non-null here, because instance is set only after record() assigned file, and
    // finish() clears both.
    val recording = file!!
    file = null
    // Measured from just after recorder.start(); idling the clock 1500 ms before stopping gives
    // durationMs 1500.
    val durationMs = SystemClock.elapsedRealtime() - startedAt
    try {
      recorder?.stop()
    } catch (_: RuntimeException) {
      // stop() throws when no frame arrived; the file is still released below.
    }
    release()
    if (cancelled) {
      recording.delete()
    } else {
      finished?.invoke(mapOf("uri" to Uri.fromFile(recording).toString(), "durationMs" to durationMs))
    }
  }

  private fun goForeground() {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(CHANNEL, "Feedback recording", NotificationManager.IMPORTANCE_LOW)
      )
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    val notification = builder
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setContentTitle("Recording the screen for feedback")
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    } else {
      startForeground(NOTIFICATION, notification)
    }
  }

  private fun record(intent: Intent) {
    @Suppress("DEPRECATION")
    val data = intent.getParcelableExtra<Intent>("data") ?: error("No screen capture permission.")
    val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val projection = manager.getMediaProjection(intent.getIntExtra("resultCode", 0), data)
      ?: error("Screen capture was not granted.")
    this.projection = projection
    // Registered before the virtual display, as Android 14 requires; the system's stop ends the recording.
    projection.registerCallback(object : MediaProjection.Callback() {
      override fun onStop() = finish(false)
    }, null)

    val metrics = resources.displayMetrics
    val output = File(cacheDir, "feedback-${System.currentTimeMillis()}.mp4")
    file = output
    @Suppress("DEPRECATION")
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
    this.recorder = recorder
    // The setters keep MediaRecorder's required order: source, then format, then encoder, size,
    // rate and file, with prepare() last so that the input surface exists.
    recorder.apply {
      setVideoSource(MediaRecorder.VideoSource.SURFACE)
      setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      setVideoEncoder(MediaRecorder.VideoEncoder.H264)
      setVideoSize(metrics.widthPixels, metrics.heightPixels)
      setVideoFrameRate(30)
      setVideoEncodingBitRate(4_000_000)
      setOutputFile(output.path)
      prepare()
    }
    // Mirrors the screen at full pixel size and density into recorder.surface, which is valid only
    // after prepare().
    display = projection.createVirtualDisplay(
      "feedback", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
    )
    recorder.start()
    startedAt = SystemClock.elapsedRealtime()
  }

  /** Releases everything and resets the flags, so a new recording can start. */
  private fun release() {
    // The display goes first, so nothing draws into the surface of a recorder that is already
    // released.
    display?.release()
    display = null
    recorder?.release()
    recorder = null
    projection?.stop()
    projection = null
    // Clearing instance makes any later finish() return at once.
    instance = null
    active = false
    requested = false
    stopSelf()
  }

  companion object {
    private const val CHANNEL = "feedback_recording"
    private const val NOTIFICATION = 6194

    var requested = false
    var active = false
    var cancelRequested = false
    /**
     * started gets null or an error message from the next onStartCommand; finished gets a map with
     * uri and durationMs.
     */
    var started: ((String?) -> Unit)? = null
    var finished: ((Map<String, Any>) -> Unit)? = null
    var instance: FeedbackRecordingService? = null
  }
}
