package com.sydemex.audio_capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the visible foreground notification for a recording and for the upload
 * that follows it. It never calls the capture plugin.
 */
class RecordingForegroundService : Service() {
  /**
   * showsTimer drives both the shown time and the chronometer; upload notifications pass false so
   * no running clock is shown.
   */
  data class Content(
    val title: String,
    val body: String,
    val channelName: String,
    val showsTimer: Boolean = true
  )

  /**
   * Null whenever no service instance is running. FINISHING is the grace window after recording,
   * before an upload takes over or the timeout stops the service.
   */
  private enum class Mode {
    RECORDING,
    FINISHING,
    UPLOADING
  }

  companion object {
    private const val TAG = "LatuAudioCapture"
    private const val NOTIFICATION_ID = 1101
    private const val CHANNEL_ID = "recording_status"

    private const val EXTRA_TOKEN = "token"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_CHANNEL_NAME = "channelName"
    private const val EXTRA_MODE = "mode"
    private const val MODE_RECORDING = "recording"
    private const val MODE_UPLOADING = "uploading"

    private const val FINISH_GRACE_MS = 20_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val nextToken = AtomicLong()

    @Volatile
    private var instance: RecordingForegroundService? = null

    @Volatile
    private var mode: Mode? = null

    @Volatile
    private var startedAtMs = 0L

    /**
     * Only read and written on the main thread (handler posts and service callbacks), so it is
     * neither volatile nor atomic.
     */
    private var finishTimeout: Runnable? = null

    // Single in-flight start outcome. The token guards against a late report
    // from an earlier start racing a newer one.
    private val pendingOutcome = AtomicReference<PendingOutcome?>(null)

    private class PendingOutcome(
      val token: Long,
      val callback: (Boolean, String?) -> Unit
    )

    fun start(context: Context, content: Content, onOutcome: (Boolean, String?) -> Unit) {
      startedAtMs = System.currentTimeMillis()
      // A new recording must not be stopped by the grace timer of a previous finishRecording.
      mainHandler.post { cancelFinish() }
      startService(context, content, MODE_RECORDING, onOutcome)
    }

    /**
     * Switches the foreground type to data sync, then stops the service after a
     * bounded grace period unless an upload takes it over. The grace timeout is a
     * failsafe so a stuck post-recording step cannot retain a foreground service.
     */
    fun finishRecording(context: Context, content: Content?) {
      // Drop any pending start outcome so its callback can't fire after finishing.
      pendingOutcome.set(null)
      mainHandler.post {
        val service = instance
        // An upload already owns the service, so finishing must neither stop it nor reset its
        // notification.
        if (mode == Mode.UPLOADING) return@post
        // With no content or no live instance there is nothing to keep in the foreground.
        if (content == null || service == null) {
          stopNow(context)
          return@post
        }
        if (service.enterDataSync(content)) {
          mode = Mode.FINISHING
          scheduleFinish(context)
        } else {
          stopNow(context)
        }
      }
    }

    /**
     * Promotes the current service to the upload contract when recording has
     * ended. Running recording keeps its microphone contract and remains active.
     */
    fun holdForUpload(
      context: Context,
      content: Content,
      onOutcome: (Boolean, String?) -> Unit
    ) {
      mainHandler.post {
        cancelFinish()
        val service = instance
        // No running service: start a fresh one directly in upload mode, with the notification
        // time reset to now.
        if (service == null) {
          startedAtMs = System.currentTimeMillis()
          startService(context, content, MODE_UPLOADING, onOutcome)
          return@post
        }
        // An active recording already keeps the service in the foreground, so the upload rides on
        // it and the type is left as microphone.
        if (mode == Mode.RECORDING) {
          onOutcome(true, null)
          return@post
        }
        if (service.enterDataSync(content)) {
          mode = Mode.UPLOADING
          onOutcome(true, null)
        } else {
          onOutcome(false, "startForeground")
        }
      }
    }

    fun releaseUpload(context: Context) {
      mainHandler.post {
        cancelFinish()
        // Releasing an upload never stops a recording that is still running.
        if (mode != Mode.RECORDING) stopNow(context)
      }
    }

    fun stop(context: Context) {
      // Invalidate any in-flight outcome first, so a late start callback can't
      // fire after the stop.
      pendingOutcome.set(null)
      mainHandler.post {
        cancelFinish()
        stopNow(context)
      }
    }

    fun update(context: Context, content: Content) {
      // Mode is null after destroy, so a late update cannot repost the notification once the
      // service is gone.
      if (mode != Mode.RECORDING) return
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      try {
        manager.notify(NOTIFICATION_ID, buildNotification(context, content))
      } catch (error: Throwable) {
        Log.w(TAG, "Unable to update recording notification", error)
      }
    }

    private fun startService(
      context: Context,
      content: Content,
      mode: String,
      onOutcome: (Boolean, String?) -> Unit
    ) {
      // Each start supersedes the previous pending outcome, whose callback is then never invoked.
      val token = nextToken.incrementAndGet()
      pendingOutcome.set(PendingOutcome(token, onOutcome))

      val intent = Intent(context, RecordingForegroundService::class.java)
        .putExtra(EXTRA_TITLE, content.title)
        .putExtra(EXTRA_BODY, content.body)
        .putExtra(EXTRA_CHANNEL_NAME, content.channelName)
        .putExtra(EXTRA_MODE, mode)
        .putExtra(EXTRA_TOKEN, token)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          @Suppress("DEPRECATION")
          context.startService(intent)
        }
      } catch (error: Throwable) {
        // Report the failure through the outcome callback instead of throwing
        // into the caller.
        Log.w(TAG, "Unable to start foreground service ($mode)", error)
        // The failure reaches the caller asynchronously on the main thread, never from inside this
        // call.
        reportOutcome(token, false, error::class.java.simpleName)
      }
    }

    private fun stopNow(context: Context) {
      context.stopService(Intent(context, RecordingForegroundService::class.java))
    }

    private fun scheduleFinish(context: Context) {
      cancelFinish()
      val runnable = Runnable {
        finishTimeout = null
        // If an upload took over meanwhile, mode is UPLOADING and the service is kept.
        if (mode == Mode.FINISHING) stopNow(context)
      }
      finishTimeout = runnable
      mainHandler.postDelayed(runnable, FINISH_GRACE_MS)
    }

    private fun cancelFinish() {
      finishTimeout?.let { mainHandler.removeCallbacks(it) }
      finishTimeout = null
    }

    // Posted to the main thread; only the callback registered for this token
    // is invoked, and only once.
    private fun reportOutcome(token: Long, started: Boolean, reason: String?) {
      mainHandler.post {
        val outcome = pendingOutcome.get() ?: return@post
        if (outcome.token != token) return@post
        // compareAndSet keeps the callback to a single invocation even if stop or finishRecording
        // cleared the slot concurrently.
        if (pendingOutcome.compareAndSet(outcome, null)) {
          outcome.callback(started, reason)
        }
      }
    }

    private fun statusBarIcon(context: Context): Int {
      val named = context.resources.getIdentifier(
        "ic_stat_latu",
        "drawable",
        context.packageName
      )
      // getIdentifier returns 0 when the drawable is missing, so the app icon is used instead.
      return if (named != 0) named else context.applicationInfo.icon
    }

    private fun buildNotification(context: Context, content: Content): Notification {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The channel name is applied only on first creation; later channelName values do not rename
      // an existing channel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        manager.getNotificationChannel(CHANNEL_ID) == null
      ) {
        val channel = NotificationChannel(
          CHANNEL_ID,
          content.channelName,
          NotificationManager.IMPORTANCE_HIGH
        )
        manager.createNotificationChannel(channel)
      }
      val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      val pendingIntent = launchIntent?.let {
        // SINGLE_TOP reuses an existing top activity instead of stacking a new one.
        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        PendingIntent.getActivity(
          context,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(context, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
      }
      @Suppress("DEPRECATION")
      builder
        .setContentTitle(content.title)
        .setContentText(content.body)
        .setSmallIcon(statusBarIcon(context))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setWhen(startedAtMs)
        .setShowWhen(content.showsTimer)
        .setUsesChronometer(content.showsTimer)
      pendingIntent?.let { builder.setContentIntent(it) }
      // Show the foreground notification right away instead of letting the
      // system defer it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
      }
      return builder.build()
    }
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // incrementAndGet hands out tokens from 1, so -1 (null intent) never matches a pending
    // outcome.
    val token = intent?.getLongExtra(EXTRA_TOKEN, -1L) ?: -1L
    // Any mode other than uploading, including a missing one, is treated as recording.
    val requestedMode = intent?.getStringExtra(EXTRA_MODE) == MODE_UPLOADING
    val content = Content(
      intent?.getStringExtra(EXTRA_TITLE).orEmpty(),
      intent?.getStringExtra(EXTRA_BODY).orEmpty(),
      intent?.getStringExtra(EXTRA_CHANNEL_NAME)
        ?: intent?.getStringExtra(EXTRA_TITLE).orEmpty(),
      showsTimer = !requestedMode
    )
    try {
      val notification = buildNotification(this, content)
      // Typed startForeground is used for data sync from Q and for microphone from R; older
      // releases get the untyped call.
      if (requestedMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else if (!requestedMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      // Mode changes only after startForeground has succeeded.
      mode = if (requestedMode) Mode.UPLOADING else Mode.RECORDING
      cancelFinish()
      reportOutcome(token, true, null)
    } catch (error: Throwable) {
      // startForeground throwing here (after a successful startForegroundService)
      // would otherwise crash the service.
      Log.w(TAG, "startForeground rejected", error)
      // Complete the pending outcome, then shut the never-started foreground
      // service down.
      reportOutcome(token, false, error::class.java.simpleName)
      stopSelf()
    }
    // Not restarted after the process is killed, since the intent holds a one-shot token.
    return START_NOT_STICKY
  }

  // Keeps the notification visible but switches the foreground type from
  // microphone to data sync.
  private fun enterDataSync(content: Content): Boolean {
    return try {
      // Recording is over, so the running timer is dropped.
      val notification = buildNotification(this, content.copy(showsTimer = false))
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      true
    } catch (error: Throwable) {
      Log.w(TAG, "Unable to switch foreground service to data sync", error)
      false
    }
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    // The system time limit for this foreground service type was reached.
    Log.w(TAG, "Foreground service timed out (type=$fgsType); upload continues via WorkManager")
    stopSelf()
  }

  override fun onDestroy() {
    // Cleared first so calls made during or after teardown see no service.
    instance = null
    mode = null
    cancelFinish()
    // REMOVE (not DETACH): the notification goes away with the service.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
