/*
 * Records mono 16-bit PCM from the microphone through AudioRecord into a WAV or Ogg Opus file,
 * streams state, pcm, amplitude, interruption and error events to Dart, and answers a versioned
 * request/response protocol over Flutter channels. A handshake binds a session id, and each later
 * request must carry that id. Start builds the recorder and file writer, then hands them to a
 * worker thread that reads chunks, appends them and emits events. Stop and dispose take those
 * resources back under a lock and finalize them on a separate thread before answering on the main
 * thread. A session generation counter, bumped on every handshake, start, stop, dispose and
 * detach, makes callbacks and posts from older captures stale, so they are ignored. Requests that
 * arrive while a start or stop is in flight are queued and answered together, and successful start
 * and stop answers are replayed for a repeated requestId.
 */
package com.sydemex.audio_capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Acts as both the control-channel call handler and the event-channel stream handler, so protocol
 * calls and listener changes reach the same instance; Flutter delivers both on the platform main
 * thread.
 */
class LatuAudioCapturePlugin: FlutterPlugin, MethodCallHandler,
    EventChannel.StreamHandler {
  /**
   * Assigned in onAttachedToEngine; any use before attachment throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var applicationContext: Context
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  // Main-thread-only mutable state.
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Null while Dart has no listener; emit uses a safe call, so events produced then are simply
   * lost.
   */
  @Volatile private var eventSink: EventChannel.EventSink? = null
  /**
   * Set by handshake and cleared on detach; requireInitialized rejects every other method until it
   * is true.
   */
  @Volatile private var initialized = false
  // ---- Session state; activeSessionId and sessionGeneration are guarded by sessionLock ----
  private val sessionLock = Any()
  /**
   * Session id from the latest non-reobserving handshake; null before the first one and after
   * detach, which makes currentEventContext return null.
   */
  private var activeSessionId: String? = null
  /**
   * Bumped by handshake, start, stop, dispose and detach; any EventContext captured before a bump
   * no longer matches, so its worker loop, callbacks and posted work stop acting.
   */
  private var sessionGeneration: Long = 0L
  /**
   * Reset to 0 by a new-session handshake and incremented only inside emit's main-thread runnable,
   * so delivered events of a session carry increasing sequence numbers starting at 1.
   */
  private var eventSequence: Long = 0L
  /**
   * Changed through transition, except in handshake and detach, which assign it directly.
   */
  @Volatile private var state = CaptureState.IDLE

  // Accessed by the capture worker and main thread.
  private val resourceLock = Any()
  /**
   * These four fields are set together in start and taken and nulled together by
   * takeCaptureResources, always under resourceLock, so one caller owns a given recorder and
   * writer.
   */
  private var audioRecord: AudioRecord? = null
  private var captureThread: Thread? = null
  private var fileWriter: CaptureFileWriter? = null
  private var activeConfig: CaptureConfig? = null
  /**
   * Run flag for the worker loop; stop, cleanup and reportAsyncFailure clear it, and the worker
   * checks it before and after every blocking read.
   */
  private val capturing = AtomicBoolean(false)
  /**
   * While set, the worker keeps reading but drops each chunk, so audio from the paused span never
   * reaches the file or the event stream.
   */
  private val paused = AtomicBoolean(false)
  // Android's silencing signal for this recording client. Written on the
  // main thread by the AudioManager callback; read by the capture worker.
  private val silenced = AtomicBoolean(false)

  // Android only reports silencing from API 29 (registerAudioRecordingCallback
  // and AudioRecordingConfiguration both require it).
  private val canDetectSilencing: Boolean get() =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

  /**
   * Looked up again on every access; null if the service is not an AudioManager, in which case
   * silencing is neither watched nor named.
   */
  private val audioManager: AudioManager? get() =
    applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  /**
   * Registered by watchSilencing and removed through unwatchSilencing when takeCaptureResources
   * runs.
   */
  private var silencingCallback: AudioManager.AudioRecordingCallback? = null
  // The state we left for INTERRUPTED, when it began, and whether the
  // notice currently tells the user that capture is interrupted.
  private var stateBeforeInterruption: CaptureState? = null
  private var interruptedAtMs: Long? = null
  private var noticeShowsInterrupted = false
  /**
   * Evaluated once, on first access from handshake; ogg is listed only when OggOpusFileWriter
   * reports support.
   */
  private val supportedContainers: List<String> by lazy {
    if (OggOpusFileWriter.isSupported()) {
      listOf("wav", "ogg")
    } else {
      listOf("wav")
    }
  }
  /**
   * Counts pcm and amplitude events posted from the worker but not yet delivered; emit drops new
   * ones once the count would pass MAX_PENDING_HIGH_FREQUENCY_EVENTS.
   */
  private val pendingHighFrequencyEvents = AtomicInteger(0)
  // After a request succeeds, a retry with the same requestId replays the
  // recorded success response.
  private val startSuccessPayloads = linkedMapOf<String, Map<String, Any?>>()
  /**
   * Same replay cache for stop; both caches are emptied only by a new-session handshake.
   */
  private val stopSuccessPayloads = linkedMapOf<String, Map<String, Any?>>()
  /**
   * Answer of the last completed stop, so a stop with a fresh requestId in COMPLETED gets the same
   * file instead of INVALID_STATE; cleared by start and by a new-session handshake.
   */
  private var lastStopPayload: Map<String, Any?>? = null
  /**
   * Deferred stop results, answered on the main thread once the stop thread has finalized the
   * file; each entry is removed before its Result is answered.
   */
  private val pendingStops =
    mutableListOf<Pair<RequestEnvelope, Result>>()
  /**
   * Deferred dispose results, answered by completePendingDisposes after a stop or an asynchronous
   * release finishes.
   */
  private val pendingDisposes =
    mutableListOf<Pair<RequestEnvelope, Result>>()
  /**
   * Start results waiting for the outcome of the start in progress; completePendingStarts or
   * failPendingStarts empties the list.
   */
  private val pendingStarts =
    mutableListOf<Pair<RequestEnvelope, Result>>()

  /**
   * Snapshot of session id and generation taken when work is scheduled; isCurrentEventContext
   * compares it with the live values before that work acts.
   */
  private data class EventContext(
      val sessionId: String,
      val generation: Long,
  )

  /**
   * The method handler and stream handler are set only after both channels exist, so a call cannot
   * arrive before eventChannel is assigned.
   */
  override fun onAttachedToEngine(
      flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
  ) {
    applicationContext = flutterPluginBinding.applicationContext
    methodChannel = MethodChannel(
        flutterPluginBinding.binaryMessenger,
        METHOD_CHANNEL,
    )
    eventChannel = EventChannel(
        flutterPluginBinding.binaryMessenger,
        EVENT_CHANNEL,
    )
    methodChannel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
    // A third channel whose handler gets the application context; it is detached and nulled in
    // onDetachedFromEngine.
    uploadKeepAliveChannel = MethodChannel(
        flutterPluginBinding.binaryMessenger,
        UploadKeepAliveChannel.NAME,
    ).also {
      it.setMethodCallHandler(UploadKeepAliveChannel(flutterPluginBinding.applicationContext))
    }
  }

  private var uploadKeepAliveChannel: MethodChannel? = null

  /**
   * Handlers are removed first so no new calls arrive, then the session is cleared so every
   * captured context becomes stale, and the capture resources are released on a background thread
   * without answering any pending Result.
   */
  override fun onDetachedFromEngine(
      binding: FlutterPlugin.FlutterPluginBinding,
  ) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    uploadKeepAliveChannel?.setMethodCallHandler(null)
    uploadKeepAliveChannel = null
    eventSink = null
    initialized = false
    clearEventSession()
    state = CaptureState.DISPOSED
    shutDownWithoutResult()
  }

  /**
   * Pushes the current state right away so a new listener learns it; emit drops it when no
   * handshake has set a session.
   */
  override fun onListen(
      arguments: Any?,
      events: EventChannel.EventSink,
  ) {
    eventSink = events
    emitState(state)
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Returns notImplemented for unknown names, parses the envelope, checks it names the same
   * method, then dispatches; every CaptureFailure becomes result.error with its code, and any
   * other throwable becomes INTERNAL.
   */
  override fun onMethodCall(
      call: MethodCall,
      result: Result,
  ) {
    try {
      // Checked before the envelope is parsed, so an unknown method with a malformed envelope
      // still gets notImplemented rather than a schema error.
      if (
          call.method !in setOf(
              "handshake",
              "getCapabilities",
              "getState",
              "start",
              "pause",
              "resume",
              "stop",
              "configureBackgroundExecution",
              "dispose",
          )
      ) {
        result.notImplemented()
        return
      }

      // Throws UNSUPPORTED_SCHEMA for a missing or mistyped field; the catch below turns it into
      // result.error.
      val request = RequestEnvelope.from(call.arguments)
      if (request.method != call.method) {
        throw CaptureFailure(
            code = "UNSUPPORTED_SCHEMA",
            message = "Envelope method " + request.method +
                " does not match channel method " + call.method + ".",
        )
      }

      // Each branch except handshake calls requireInitialized first; start, stop and dispose
      // answer through their own paths, possibly later.
      when (call.method) {
        "handshake", "getCapabilities" -> handshake(request, result)
        "configureBackgroundExecution" -> {
          requireInitialized(request)
          configureBackgroundExecution(request.payload)
          result.success(response(request, mapOf("state" to state.wireName)))
        }
        "start" -> {
          requireInitialized(request)
          start(request, result)
        }
        "pause" -> {
          requireInitialized(request)
          pause()
          result.success(response(request, mapOf("state" to state.wireName)))
        }
        "resume" -> {
          requireInitialized(request)
          resume()
          result.success(response(request, mapOf("state" to state.wireName)))
        }
        "stop" -> {
          requireInitialized(request)
          stop(request, result)
        }
        "dispose" -> {
          requireInitialized(request)
          dispose(request, result)
        }
        "getState" -> {
          requireInitialized(request)
          result.success(response(request, mapOf("state" to state.wireName)))
        }
        else -> {}
      }
    } catch (failure: CaptureFailure) {
      // flutterDetails always carries recoverable and details, so Dart can read both from any
      // failure.
      result.error(failure.code, failure.message, failure.flutterDetails)
    } catch (throwable: Throwable) {
      // Details are null here because the failure has no protocol code.
      result.error("INTERNAL", throwable.message ?: "Unknown Android audio error.", null)
    }
  }

  /**
   * Checks the schema, decides between re-observing the current session and starting a new one,
   * then returns the capability map.
   */
  private fun handshake(
      request: RequestEnvelope,
      result: Result,
  ) {
    if (request.schemaVersion != PROTOCOL_VERSION) {
      throw CaptureFailure(
          code = "UNSUPPORTED_SCHEMA",
          message = "Native schema $PROTOCOL_VERSION cannot serve Dart schema " +
              request.schemaVersion + ".",
      )
    }
    // isReobserve is true when Dart repeats the handshake with the current session id; state,
    // generation and replay caches are then kept, so it can reconnect mid-recording.
    val existingSessionId = currentEventContext()?.sessionId
    val isReobserve = existingSessionId == request.sessionId
    // The first handshake (no existing session) always passes; replacing a different session is
    // allowed only from IDLE, COMPLETED, FAILED or DISPOSED.
    if (
        existingSessionId != null &&
        !isReobserve &&
        state !in setOf(
            CaptureState.IDLE,
            CaptureState.COMPLETED,
            CaptureState.FAILED,
            CaptureState.DISPOSED,
        )
    ) {
      throw CaptureFailure(
          code = "INVALID_STATE",
          message = "Cannot replace the active session while capture is " + state.wireName + ".",
      )
    }

    // A new session resets state to IDLE, bumps the generation so work from the old session is
    // ignored, and forgets replayable answers.
    if (!isReobserve) {
      // A capture that failed asynchronously still holds its recorder and writer, as in start.
      if (state == CaptureState.FAILED) cleanUpCapture(finalizeFile = true)
      // Assigned directly rather than through transition, because events for the new session
      // cannot be sent until beginEventGeneration sets it.
      state = CaptureState.IDLE
      beginEventGeneration(request.sessionId)
      eventSequence = 0L
      startSuccessPayloads.clear()
      stopSuccessPayloads.clear()
      lastStopPayload = null
    }
    initialized = true

    result.success(
        response(
            request,
            mapOf(
                "protocolVersion" to PROTOCOL_VERSION,
                "bridgeVersion" to NATIVE_VERSION,
                "supportedSchemaVersions" to listOf(PROTOCOL_VERSION),
                "nativeVersion" to NATIVE_VERSION,
                "platform" to "android",
                "supportedEncodings" to listOf("pcm16le"),
                "audioEncodings" to listOf("pcm_s16le"),
                "features" to buildList {
                  add("record")
                  add("pause")
                  add("pcmStream")
                  // Reported only from API 29, matching canDetectSilencing, so Dart learns whether
                  // interruption events can occur.
                  if (canDetectSilencing) add("audioInterruption")
                },
                "supportedStates" to listOf(
                    "idle",
                    "preparing",
                    "recording",
                    "paused",
                    "interrupted",
                    "stopping",
                    "completed",
                    "failed",
                    "disposed",
                ),
                "supportedEventTypes" to listOf(
                    "stateChanged",
                    "pcm",
                    "amplitude",
                    "interruption",
                    "backgroundExecution",
                    "error",
                ),
                "supportsPause" to true,
                "supportsPcmEvents" to true,
                "supportsBackgroundRecording" to true,
                "supportsInterruptionEvents" to canDetectSilencing,
                "supportsRouteChangeEvents" to false,
                // WAV 永远可用；ogg 只在系统有 Opus 编码器时可用。
                "outputContainer" to "wav",
                "supportedContainers" to supportedContainers,
            ),
        ),
    )
    // 新会话握手后推送当前状态。
    if (!isReobserve) emitState(state)
  }

  /**
   * Besides the handshake having run, the request must carry the handshake's schema version and
   * session id; a stale session gets UNSUPPORTED_SCHEMA.
   */
  private fun requireInitialized(request: RequestEnvelope) {
    if (!initialized) {
      throw CaptureFailure(
          code = "NOT_INITIALIZED",
          message = "Complete the protocol handshake before using audio capture.",
      )
    }
    if (
        request.schemaVersion != PROTOCOL_VERSION ||
        request.sessionId != currentEventContext()?.sessionId
    ) {
      throw CaptureFailure(
          code = "UNSUPPORTED_SCHEMA",
          message = "Request session or schema does not match handshake.",
      )
    }
  }

  /**
   * Echoes requestId and sessionId so Dart can match each answer to its request.
   */
  private fun response(
      request: RequestEnvelope,
      payload: Map<String, Any?> = emptyMap(),
  ): Map<String, Any?> = mapOf(
      "schemaVersion" to PROTOCOL_VERSION,
      "requestId" to request.requestId,
      "sessionId" to request.sessionId,
      "payload" to payload,
  )

  /**
   * Checks run in order: replay cache, already running (idempotent success), PREPARING (queue),
   * allowed states, then a fresh start whose outcome answers every queued start request.
   */
  private fun start(
      request: RequestEnvelope,
      result: Result,
  ) {
    startSuccessPayloads[request.requestId]?.let { payload ->
      result.success(response(request, payload))
      return
    }
    // A start while capture is live answers with the current file and state and caches that answer
    // under the new requestId.
    if (
        state == CaptureState.RECORDING ||
        state == CaptureState.PAUSED ||
        state == CaptureState.INTERRUPTED
    ) {
      val payload = mapOf(
          "filePath" to (fileWriter?.file?.absolutePath ?: ""),
          "container" to (activeConfig?.outputContainer ?: "wav"),
          "state" to state.wireName,
      )
      startSuccessPayloads[request.requestId] = payload
      result.success(response(request, payload))
      return
    }
    if (state == CaptureState.PREPARING) {
      pendingStarts.add(request to result)
      return
    }
    // STOPPING, DISPOSED and PREPARING (handled above) never reach the code below.
    if (
        state != CaptureState.IDLE &&
        state != CaptureState.COMPLETED &&
        state != CaptureState.FAILED
    ) {
      throw CaptureFailure(
          code = "INVALID_STATE",
          message = "start requires idle, completed, or failed state",
      )
    }
    // A capture that failed asynchronously still holds its recorder and writer; they are finalized
    // here before a new one is built.
    if (state == CaptureState.FAILED) {
      cleanUpCapture(finalizeFile = true)
    }
    if (state != CaptureState.IDLE) transition(CaptureState.IDLE)

    // Parsed before anything is queued, so an invalid configuration throws straight to
    // result.error and the state stays IDLE.
    val config = CaptureConfig.from(request.payload)
    // Queued before the first failure point so permission, buffer and recorder failures all answer
    // it through failPendingStarts.
    pendingStarts.add(request to result)
    lastStopPayload = null
    // The new generation makes any leftover worker or callback from an earlier capture stale
    // before this capture's worker starts.
    val context = advanceEventGeneration()
        ?: throw CaptureFailure(
            code = "NOT_INITIALIZED",
            message = "No active event session.",
        )
    transition(CaptureState.PREPARING)

    if (
        applicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      val failure = CaptureFailure(
          code = "PERMISSION_DENIED",
          message = "Microphone permission was denied.",
      )
      transition(CaptureState.FAILED)
      emitError(failure)
      failPendingStarts(failure)
      return
    }

    // getMinBufferSize returns a negative error code for an unsupported rate or format, which the
    // check below rejects.
    val minimumBuffer = AudioRecord.getMinBufferSize(
        config.sampleRateHz,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
    )
    if (minimumBuffer <= 0) {
      val failure = CaptureFailure(
          code = "AUDIO_SESSION_UNAVAILABLE",
          message = "AudioRecord does not support " +
              "${config.sampleRateHz}Hz mono PCM16.",
      )
      transition(CaptureState.FAILED)
      emitError(failure)
      failPendingStarts(failure)
      return
    }

    // Bytes per chunk = rate x 2 bytes x duration / 1000; 16000 Hz and 20 ms give 640 bytes (320
    // samples). The floor of 2 keeps at least one sample.
    val computedChunkBytes = maxOf(
        2,
        config.sampleRateHz * 2 * config.chunkDurationMs / 1_000,
    )
    // Rounds up to whole 16-bit samples; 9999 Hz and 10 ms give 199, which becomes 200.
    val chunkBytes = if (computedChunkBytes % 2 == 0) {
      computedChunkBytes
    } else {
      computedChunkBytes + 1
    }
    // Room for at least four chunks, e.g. 2560 bytes for 640-byte chunks, unless the platform
    // minimum is larger.
    val bufferSize = maxOf(minimumBuffer, chunkBytes * 4)
    // Without an explicit path the file goes into the app cache directory under a random UUID name
    // ending in the container.
    val outputFile = config.outputFilePath?.let { File(it) }
        ?: File(
            applicationContext.cacheDir,
            "latu_capture_${UUID.randomUUID()}.${config.outputContainer}",
        )

    try {
      val format = AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(config.sampleRateHz)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build()
      val recorder = AudioRecord.Builder()
          .setAudioSource(MediaRecorder.AudioSource.MIC)
          .setAudioFormat(format)
          .setBufferSizeInBytes(bufferSize)
          .build()
      // The builder can return a recorder that never initialized; it is released here because
      // nothing else holds it yet.
      if (recorder.state != AudioRecord.STATE_INITIALIZED) {
        recorder.release()
        throw CaptureFailure(
            code = "AUDIO_SESSION_UNAVAILABLE",
            message = "AudioRecord failed to initialize.",
        )
      }

      // The recorder is released on writer failure because it has not been stored in the shared
      // fields yet.
      val writer = try {
        createWriter(config, outputFile)
      } catch (throwable: Throwable) {
        recorder.release()
        throw throwable
      }

      // Published under the lock so takeCaptureResources on any thread sees all three or none.
      synchronized(resourceLock) {
        activeConfig = config
        audioRecord = recorder
        fileWriter = writer
      }
      // Flags reset before recording starts so the new worker does not inherit a pause or
      // silencing from a previous capture.
      paused.set(false)
      silenced.set(false)
      stateBeforeInterruption = null
      interruptedAtMs = null
      noticeShowsInterrupted = false
      capturing.set(true)

      recorder.startRecording()
      // Throwing here lands in the CaptureFailure catch with a non-Opus code, so the capture is
      // cleaned up and marked FAILED.
      if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        throw CaptureFailure(
            code = "ENCODER_FAILURE",
            message = "AudioRecord did not enter recording state.",
        )
      }
      // The worker captures this capture's context, so a later stop, dispose or handshake makes it
      // exit.
      val thread = Thread(
          { captureLoop(recorder, writer, config, chunkBytes, context) },
          "latu-audio-capture",
      )
      synchronized(resourceLock) { captureThread = thread }
      thread.start()

      // The callback ignores success and stale contexts; on failure capture continues and Dart
      // gets a backgroundExecution event with the reason.
      if (config.requestBackgroundExecution) {
        RecordingForegroundService.start(
            applicationContext,
            recordingNoticeContent(config),
        ) { available, reason ->
          if (available || !isCurrentEventContext(context)) {
            return@start
          }
          Log.w(TAG, "Background recording unavailable for this capture: $reason")
          emit(
              mapOf(
                  "type" to "backgroundExecution",
                  "available" to false,
                  "reason" to reason,
              ),
              context,
          )
        }
      }
      // The state becomes RECORDING before queued starts are answered, so each answer reports the
      // state Dart will observe.
      transition(CaptureState.RECORDING)
      completePendingStarts(
          mapOf(
              "filePath" to outputFile.absolutePath,
              "container" to config.outputContainer,
              "state" to CaptureState.RECORDING.wireName,
          ),
      )
      // Watching starts only after RECORDING because beginSilencedInterruption acts only from
      // RECORDING or PAUSED; an earlier silencing is picked up by the initial query.
      watchSilencing(recorder, context)
    } catch (opusUnavailable: CaptureFailure) {
      // Only the Opus-unavailable code takes the IDLE path; every other CaptureFailure ends in
      // FAILED with an error event.
      if (opusUnavailable.code == OPUS_ENCODER_UNAVAILABLE) {
        // 系统拒绝 Opus：释放会话并删除输出文件，回到 IDLE，由 Dart 回退到 WAV。
        cleanUpCapture(finalizeFile = false)
        outputFile.delete()
        transition(CaptureState.IDLE)
        failPendingStarts(opusUnavailable)
        return
      }
      cleanUpCapture(finalizeFile = true)
      transition(CaptureState.FAILED)
      emitError(opusUnavailable)
      failPendingStarts(opusUnavailable)
    } catch (throwable: Throwable) {
      // Any other throwable is reported as ENCODER_FAILURE, keeping its message when it has one.
      val failure = CaptureFailure(
          code = "ENCODER_FAILURE",
          message = throwable.message ?: "Unable to start AudioRecord.",
      )
      cleanUpCapture(finalizeFile = true)
      transition(CaptureState.FAILED)
      emitError(failure)
      failPendingStarts(failure)
    }
  }

  /**
   * 按配置创建录音文件写入器：ogg 用 Opus 写入器，其余用 WAVE 写入器。
   * 系统不支持 Opus 时抛出 OPUS_ENCODER_UNAVAILABLE（Dart 侧据此回退 WAV）。
   */
  private fun createWriter(config: CaptureConfig, file: File): CaptureFileWriter =
      when (config.outputContainer) {
        "ogg" -> try {
          OggOpusFileWriter(file, config.sampleRateHz)
        } catch (unavailable: OpusEncoderUnavailable) {
          Log.w(TAG, "Opus encoder unavailable, Dart will fall back to WAV", unavailable)
          throw CaptureFailure(
              code = OPUS_ENCODER_UNAVAILABLE,
              message = unavailable.message ?: "The system Opus encoder is not available.",
          )
        }
        else -> WaveFileWriter(
            file,
            config.sampleRateHz,
            config.channelCount,
        )
      }

  /**
   * The list is copied and cleared before answering; each successful request id is cached so a
   * retry replays the answer.
   */
  private fun completePendingStarts(payload: Map<String, Any?>) {
    val requests = pendingStarts.toList()
    pendingStarts.clear()
    requests.forEach { (request, result) ->
      startSuccessPayloads[request.requestId] = payload
      result.success(response(request, payload))
    }
  }

  /**
   * Failures are not cached, so a retry with the same requestId runs start again.
   */
  private fun failPendingStarts(failure: CaptureFailure) {
    val requests = pendingStarts.toList()
    pendingStarts.clear()
    requests.forEach { (_, result) ->
      result.error(failure.code, failure.message, failure.flutterDetails)
    }
  }

  /**
   * Runs on the worker thread until capturing is cleared, its context goes stale, a write fails or
   * a read fails while not paused.
   */
  private fun captureLoop(
      recorder: AudioRecord,
      writer: CaptureFileWriter,
      config: CaptureConfig,
      chunkBytes: Int,
      context: EventContext,
  ) {
    // The buffer is reused for every read, which is why each chunk is copied before it leaves the
    // loop.
    val buffer = ByteArray(chunkBytes)
    while (capturing.get() && isCurrentEventContext(context)) {
      val bytesRead = recorder.read(buffer, 0, chunkBytes, AudioRecord.READ_BLOCKING)
      // Checked again after the blocking read, because stop or cleanup may have cleared the flag
      // or bumped the generation meanwhile; the chunk just read is then dropped instead of
      // reaching a writer that is being finalized.
      if (!capturing.get() || !isCurrentEventContext(context)) break
      if (bytesRead > 0) {
        // Reading continues while paused or silenced, so audio from that span is consumed and
        // thrown away rather than written later.
        if (paused.get() || silenced.get()) continue
        // The copy is sized to the bytes actually read and is shared by the writer and the
        // asynchronously delivered events.
        val samples = buffer.copyOf(bytesRead)
        try {
          writer.append(samples)
        } catch (error: Throwable) {
          reportAsyncFailure(
              CaptureFailure(
                  code = "FILE_IO_FAILURE",
                  message = error.message ?: "Unable to write PCM data.",
              ),
              context,
          )
          // After a write failure the worker ends; reportAsyncFailure has already cleared
          // capturing.
          return
        }
        if (config.emitPcmEvents) {
          emit(mapOf("type" to "pcm", "data" to samples), context)
        }
        if (config.emitAmplitudeEvents) {
          val levels = levels(samples)
          emit(
              mapOf(
                  "type" to "amplitude",
                  "rmsDbfs" to levels.first,
                  "peakDbfs" to levels.second,
              ),
              context,
          )
        }
      } else if (!paused.get()) {
        reportAsyncFailure(
            CaptureFailure(
                code = "ENCODER_FAILURE",
                message = "AudioRecord.read failed with code $bytesRead.",
            ),
            context,
        )
        break
      }
    }
  }

  /**
   * Only RECORDING can pause; PAUSED and INTERRUPTED are rejected with INVALID_STATE.
   */
  private fun pause() {
    if (state != CaptureState.RECORDING) {
      throw CaptureFailure(
          code = "INVALID_STATE",
          message = "pause requires recording state",
      )
    }
    // The flag is set first so the worker stops appending, then the flush lands what was already
    // captured.
    paused.set(true)
    flushWriter()
    transition(CaptureState.PAUSED)
  }

  // Paused/interrupted recordings must be durable, not merely survive pause and
  // resume back-to-back: land every byte captured so far in the file.
  private fun flushWriter() {
    synchronized(resourceLock) { fileWriter }?.let { writer ->
      runCatching { writer.flush() }.onFailure {
        Log.w(TAG, "Unable to flush the recording file", it)
      }
    }
  }

  /**
   * Also ends an INTERRUPTED state by hand; the interruption bookkeeping is cleared and the notice
   * goes back to the recording form.
   */
  private fun resume() {
    if (state != CaptureState.PAUSED && state != CaptureState.INTERRUPTED) {
      throw CaptureFailure(
          code = "INVALID_STATE",
          message = "resume requires paused or interrupted state",
      )
    }
    paused.set(false)
    stateBeforeInterruption = null
    interruptedAtMs = null
    transition(CaptureState.RECORDING)
    showInterruptedNotice(interrupted = false)
    // A silencing that started during an explicit pause is still in force —
    // re-assert the interruption so recording does not silently restart
    // while the client is still silenced.
    if (silenced.get()) mainHandler.post {
      if (state == CaptureState.RECORDING && silenced.get()) beginSilencedInterruption()
    }
  }

  /**
   * Matches configurations by this recorder's audio session id; the callback runs on the main
   * handler, so applySilenced and the state changes it causes stay on the main thread.
   */
  private fun watchSilencing(recorder: AudioRecord, context: EventContext) {
    if (!canDetectSilencing) return
    val manager = audioManager ?: return
    val sessionId = recorder.audioSessionId
    val callback = object : AudioManager.AudioRecordingCallback() {
      override fun onRecordingConfigChanged(
        configs: MutableList<AudioRecordingConfiguration>,
      ) {
        // Callbacks from a capture that has since been stopped or replaced are ignored.
        if (!isCurrentEventContext(context)) return
        val config = configs.firstOrNull {
          it.clientAudioSessionId == sessionId
        } ?: return
        applySilenced(config.isClientSilenced)
      }
    }
    runCatching {
      manager.registerAudioRecordingCallback(callback, mainHandler)
      synchronized(resourceLock) { silencingCallback = callback }
      // Pick up a silencing that began before the callback was registered.
      manager.activeRecordingConfigurations
          .firstOrNull { it.clientAudioSessionId == sessionId }
          ?.let { applySilenced(it.isClientSilenced) }
    }.onFailure { Log.w(TAG, "Unable to watch recording silencing", it) }
  }

  /**
   * The callback is swapped out under the lock so only one caller unregisters it; a second call
   * returns early.
   */
  private fun unwatchSilencing() {
    val callback = synchronized(resourceLock) {
      val current = silencingCallback
      silencingCallback = null
      current
    } ?: return
    runCatching { audioManager?.unregisterAudioRecordingCallback(callback) }
  }

  /**
   * getAndSet makes only changes act; a repeated report of the same value does nothing.
   */
  private fun applySilenced(nowSilenced: Boolean) {
    if (silenced.getAndSet(nowSilenced) == nowSilenced) return
    if (nowSilenced) beginSilencedInterruption() else endSilencedInterruption()
  }

  /**
   * Remembers whether the capture was RECORDING or PAUSED so the end of the interruption can
   * restore it, and flushes so the file already holds everything before the gap.
   */
  private fun beginSilencedInterruption() {
    if (state != CaptureState.RECORDING && state != CaptureState.PAUSED) return
    stateBeforeInterruption = state
    interruptedAtMs = SystemClock.elapsedRealtime()
    flushWriter()
    transition(CaptureState.INTERRUPTED)
    // The interrupted notice is shown only when the interruption began from RECORDING.
    if (stateBeforeInterruption == CaptureState.RECORDING) {
      showInterruptedNotice(interrupted = true)
    }
    // Begin events always report shouldResume false and resumed false.
    emit(
        mapOf(
            "type" to "interruption",
            "began" to true,
            "shouldResume" to false,
            "resumed" to false,
            "reason" to silencingReason(),
        ),
    )
  }

  /**
   * Restores the remembered state and reports the gap; interruptedAtMs 10000 and now 13500 give
   * gapMs 3500.
   */
  private fun endSilencedInterruption() {
    if (state != CaptureState.INTERRUPTED) return
    val elapsed = interruptedAtMs?.let { SystemClock.elapsedRealtime() - it }
    val fromState = stateBeforeInterruption
    stateBeforeInterruption = null
    interruptedAtMs = null
    // An interruption that began while paused returns to PAUSED with resumed false; otherwise
    // recording resumes, because the worker writes again as soon as silenced is false.
    val shouldResume = fromState != CaptureState.PAUSED
    transition(if (shouldResume) CaptureState.RECORDING else CaptureState.PAUSED)
    showInterruptedNotice(interrupted = false)
    emit(
        mutableMapOf<String, Any?>(
            "type" to "interruption",
            "began" to false,
            "shouldResume" to true,
            "resumed" to shouldResume,
            "reason" to silencingReason(),
        ).apply { if (elapsed != null) put("gapMs", elapsed) },
    )
  }

  /**
   * The reason comes from the audio mode at the moment of the event: communication mode, call or
   * ringtone mode, or plain silencing.
   */
  private fun silencingReason(): String = when (audioManager?.mode) {
    AudioManager.MODE_IN_COMMUNICATION -> "voiceCommunication"
    AudioManager.MODE_IN_CALL, AudioManager.MODE_RINGTONE -> "phoneCall"
    else -> "silenced"
  }

  /**
   * Does nothing when the notice already shows the requested form, no capture is active,
   * background execution was not requested, or no interruption notice was configured.
   */
  private fun showInterruptedNotice(interrupted: Boolean) {
    if (noticeShowsInterrupted == interrupted) return
    val config = synchronized(resourceLock) { activeConfig } ?: return
    if (!config.requestBackgroundExecution) return
    val content = if (interrupted) {
      val notice = config.interruptionNotice ?: return
      RecordingForegroundService.Content(
          title = notice.interruptedTitle,
          body = notice.interruptedBody,
          channelName = config.foregroundNotice?.channelName
              ?: notice.interruptedTitle,
          false,
      )
    } else {
      recordingNoticeContent(config)
    }
    // Recorded before the update so a repeated call with the same value returns early.
    noticeShowsInterrupted = interrupted
    RecordingForegroundService.update(applicationContext, content)
  }

  /**
   * Missing notice fields become empty strings rather than nulls.
   */
  private fun recordingNoticeContent(
      config: CaptureConfig,
  ): RecordingForegroundService.Content = RecordingForegroundService.Content(
      title = config.foregroundNotice?.title.orEmpty(),
      body = config.foregroundNotice?.body.orEmpty(),
      channelName = config.foregroundNotice?.channelName.orEmpty(),
  )

  /**
   * Checks run in order: replay cache, repeat of a completed stop, queueing while STOPPING,
   * allowed states, then a new stop whose outcome answers every queued stop.
   */
  private fun stop(
      request: RequestEnvelope,
      result: Result,
  ) {
    stopSuccessPayloads[request.requestId]?.let { payload ->
      result.success(response(request, payload))
      return
    }
    if (state == CaptureState.COMPLETED) {
      lastStopPayload?.let { payload ->
        stopSuccessPayloads[request.requestId] = payload
        result.success(response(request, payload))
        return
      }
    }
    if (state == CaptureState.STOPPING) {
      pendingStops.add(request to result)
      return
    }
    // FAILED is accepted so a capture that failed asynchronously can still have its file finalized
    // and its duration reported.
    if (
        state != CaptureState.RECORDING &&
        state != CaptureState.PAUSED &&
        state != CaptureState.INTERRUPTED &&
        state != CaptureState.FAILED
    ) {
      throw CaptureFailure(
          code = "INVALID_STATE",
          message = "stop requires recording, paused, interrupted, or failed state",
      )
    }

    pendingStops.add(request to result)
    // Bumping the generation makes the worker's context stale, so it exits after its current read
    // and any failure it reports is ignored.
    val context = advanceEventGeneration()
        ?: throw CaptureFailure(
            code = "NOT_INITIALIZED",
            message = "No active event session.",
        )
    transition(CaptureState.STOPPING)
    capturing.set(false)
    paused.set(false)

    // Runs off the main thread because stopping, joining and finalizing can block; the result is
    // posted back to the main thread.
    Thread({
      val observedResources = takeCaptureResources()
      // Stopping the recorder first lets a blocked read return so the worker can see the cleared
      // flag.
      runCatching { observedResources.recorder?.stop() }
      if (observedResources.worker !== Thread.currentThread()) {
        // The join waits at most 2000 ms, then finalization goes ahead.
        observedResources.worker?.join(2_000)
      }
      val captureConfig = observedResources.config
      // pcmBytes is read before finalization and becomes the basis for the reported duration.
      val activePcmBytes = observedResources.writer?.pcmBytes ?: 0L
      val outputPath = observedResources.writer?.file?.absolutePath ?: ""
      val finalizeFailure = observedResources.writer?.let { writer ->
        runCatching { writer.finalizeFile() }.exceptionOrNull()
            ?.let { failure ->
              CaptureFailure(
                  code = "FILE_IO_FAILURE",
                  message = failure.message
                      ?: "Unable to finalize the recording file.",
              )
            }
      }
      runCatching { observedResources.recorder?.release() }
      val pcmBytes = activePcmBytes

      mainHandler.post {
        // Dropped if a later handshake, stop or detach bumped the generation while the file was
        // being finalized.
        if (!isCurrentEventContext(context)) return@post
        // A finalize failure fails every queued stop, still completes any queued dispose, and
        // never caches a stop answer.
        finalizeFailure?.let { failure ->
          transition(CaptureState.FAILED)
          emitError(failure)
          val requests = pendingStops.toList()
          pendingStops.clear()
          requests.forEach { (_, pendingResult) ->
            pendingResult.error(
                failure.code,
                failure.message,
                failure.flutterDetails,
            )
          }
          completePendingDisposes()
          return@post
        }
        // Duration = pcmBytes x 1000 / (rate x channels x 2); 480000 bytes at 16000 Hz mono is
        // 15000 ms. Defaults of 16000 Hz mono apply when no config was taken.
        val bytesPerSecond =
            (captureConfig?.sampleRateHz ?: 16_000) * (captureConfig?.channelCount ?: 1) * 2
        val durationMillis = if (bytesPerSecond > 0) {
          (pcmBytes * 1_000L / bytesPerSecond).toInt()
        } else {
          0
        }
        transition(CaptureState.COMPLETED)
        val payload = mapOf(
            "filePath" to outputPath,
            "container" to (captureConfig?.outputContainer ?: "wav"),
            "durationMs" to durationMillis,
            "pcmBytes" to pcmBytes,
            "state" to CaptureState.COMPLETED.wireName,
        )
        // Kept for later stops with new request ids while the state stays COMPLETED.
        lastStopPayload = payload
        val requests = pendingStops.toList()
        pendingStops.clear()
        requests.forEach { (pendingRequest, pendingResult) ->
          stopSuccessPayloads[pendingRequest.requestId] = payload
          pendingResult.success(response(pendingRequest, payload))
        }
        // A dispose queued during STOPPING finishes here, after the stop answers.
        completePendingDisposes()
      }
    }, "latu-audio-stop").start()
  }

  /**
   * DISPOSED answers at once; STOPPING queues the request so the stop path completes it; any other
   * state releases resources on a background thread first.
   */
  private fun dispose(
      request: RequestEnvelope,
      result: Result,
  ) {
    if (state == CaptureState.DISPOSED) {
      result.success(
          response(
              request,
              mapOf("state" to CaptureState.DISPOSED.wireName),
          ),
      )
      return
    }
    if (state == CaptureState.STOPPING) {
      pendingDisposes.add(request to result)
      return
    }

    pendingDisposes.add(request to result)
    val context = advanceEventGeneration()
        ?: throw CaptureFailure(
            code = "NOT_INITIALIZED",
            message = "No active event session.",
        )
    transition(CaptureState.STOPPING)
    // The completion runs on the main thread and is skipped if the generation moved on meanwhile.
    releaseCaptureResourcesAsync {
      if (isCurrentEventContext(context)) completePendingDisposes()
    }
  }

  /**
   * Bumps the generation before moving to DISPOSED, so work captured earlier is ignored, then
   * answers every queued dispose with the disposed state.
   */
  private fun completePendingDisposes() {
    if (pendingDisposes.isEmpty()) return

    val requests = pendingDisposes.toList()
    pendingDisposes.clear()
    if (state != CaptureState.DISPOSED) {
      advanceEventGeneration()
      transition(CaptureState.DISPOSED)
    }
    requests.forEach { (request, pendingResult) ->
      pendingResult.success(
          response(
              request,
              mapOf("state" to CaptureState.DISPOSED.wireName),
          ),
      )
    }
  }

  /**
   * enabled true is rejected with UNSUPPORTED_CAPABILITY; any other payload is accepted and has no
   * effect.
   */
  private fun configureBackgroundExecution(payload: Map<String, Any?>) {
    if (payload["enabled"] as? Boolean == true) throw backgroundUnsupported()
  }

  /**
   * Called from the worker: capturing is cleared at once so the loop stops, while the FAILED
   * transition is posted to the main thread and skipped when stale or already FAILED, so only the
   * first failure is reported.
   */
  private fun reportAsyncFailure(
      failure: CaptureFailure,
      context: EventContext,
  ) {
    capturing.set(false)
    mainHandler.post {
      if (!isCurrentEventContext(context) || state == CaptureState.FAILED) return@post
      transition(CaptureState.FAILED)
      emitError(failure)
    }
  }

  private fun shutDownWithoutResult() {
    releaseCaptureResourcesAsync()
  }

  /**
   * Resources are taken on the calling thread; when there are none, onComplete is still posted so
   * a dispose is always answered.
   */
  private fun releaseCaptureResourcesAsync(onComplete: (() -> Unit)? = null) {
    capturing.set(false)
    paused.set(false)
    val resources = takeCaptureResources()
    if (resources.isEmpty) {
      if (onComplete != null) mainHandler.post { onComplete() }
      return
    }
    // This thread joins the worker without a timeout before finalizing the file and releasing the
    // recorder.
    Thread({
      releaseCaptureResources(
          resources,
          finalizeFile = true,
          waitForWorker = true,
      )
      if (onComplete != null) mainHandler.post { onComplete() }
    }, "latu-audio-shutdown").start()
  }

  /**
   * Runs on the calling thread and does not wait for the worker; finalizeFile chooses both the
   * finishing notice and whether the writer is finalized or abandoned.
   */
  private fun cleanUpCapture(finalizeFile: Boolean) {
    capturing.set(false)
    paused.set(false)
    releaseCaptureResources(
        takeCaptureResources(finalizeFile),
        finalizeFile = finalizeFile,
        waitForWorker = false,
    )
  }

  /**
   * Ends the foreground service only when a recorder exists, stops the silencing watch, and
   * returns the four resources while nulling the fields, so later callers get an empty set.
   */
  private fun takeCaptureResources(
      finishing: Boolean = true,
  ): CaptureResources = synchronized(resourceLock) {
    if (audioRecord != null) {
      RecordingForegroundService.finishRecording(
          applicationContext,
          // Only finishing paths show the finishing notice; the Opus
          // fallback passes false.
          if (finishing) activeConfig?.finishingNotice?.let {
            RecordingForegroundService.Content(
                title = it.title,
                body = it.body,
                channelName = it.channelName,
                false,
            )
          } else {
            null
          },
      )
    }
    // unwatchSilencing takes resourceLock again; Kotlin's synchronized is reentrant, so this
    // thread already holding it does not block.
    unwatchSilencing()
    CaptureResources(
        recorder = audioRecord,
        worker = captureThread,
        writer = fileWriter,
        config = activeConfig,
    ).also {
      audioRecord = null
      captureThread = null
      fileWriter = null
      activeConfig = null
    }
  }

  /**
   * Order matters: stopping the recorder unblocks the worker's read, joining ensures no append is
   * in flight, then the writer is finalized or abandoned and the recorder released; runCatching
   * keeps one failing step from skipping the rest.
   */
  private fun releaseCaptureResources(
      resources: CaptureResources,
      finalizeFile: Boolean,
      waitForWorker: Boolean,
  ) {
    runCatching { resources.recorder?.stop() }
    if (waitForWorker && resources.worker !== Thread.currentThread()) {
      runCatching { resources.worker?.join() }
    }
    if (finalizeFile) {
      runCatching { resources.writer?.finalizeFile() }
    } else {
      runCatching { resources.writer?.abandon() }
    }
    runCatching { resources.recorder?.release() }
  }

  private fun currentEventContext(): EventContext? = synchronized(sessionLock) {
    activeSessionId?.let { EventContext(it, sessionGeneration) }
  }

  /**
   * Switches to a new session id and a new generation.
   */
  private fun beginEventGeneration(sessionId: String): EventContext =
      synchronized(sessionLock) {
        activeSessionId = sessionId
        sessionGeneration += 1
        EventContext(sessionId, sessionGeneration)
      }

  /**
   * Returns null when no handshake has set a session; start, stop and dispose then throw
   * NOT_INITIALIZED.
   */
  private fun advanceEventGeneration(): EventContext? =
      synchronized(sessionLock) {
        val currentSessionId = activeSessionId ?: return null
        sessionGeneration += 1
        EventContext(currentSessionId, sessionGeneration)
      }

  /**
   * The generation is bumped as well, so contexts holding the old id and generation no longer
   * match.
   */
  private fun clearEventSession() {
    synchronized(sessionLock) {
      sessionGeneration += 1
      activeSessionId = null
    }
  }

  private fun isCurrentEventContext(context: EventContext): Boolean =
      synchronized(sessionLock) {
        activeSessionId == context.sessionId &&
            sessionGeneration == context.generation
      }

  /**
   * Every state change through here also emits a stateChanged event.
   */
  private fun transition(newState: CaptureState) {
    state = newState
    emitState(newState)
  }

  /**
   * Sent with the internal type state, which emit renames to stateChanged on the wire.
   */
  private fun emitState(newState: CaptureState) {
    emit(
        mapOf(
            "type" to "state",
            "state" to newState.wireName,
            "reason" to "nativeTransition",
        ),
    )
  }

  /**
   * recoverable comes from the failure's code, and details from its errorDetails.
   */
  private fun emitError(failure: CaptureFailure) {
    emit(
        mapOf(
            "type" to "error",
            "code" to failure.code,
            "message" to failure.message,
            "recoverable" to failure.recoverable,
            "details" to failure.errorDetails,
        ),
    )
  }

  /**
   * Wraps an event in the protocol envelope and delivers it on the main thread, dropping it when
   * there is no session or the context is stale.
   */
  private fun emit(
      event: Map<String, Any?>,
      explicitContext: EventContext? = null,
  ) {
    // With no explicit context the current one is used; before a handshake there is none and the
    // event is dropped.
    val context = explicitContext ?: currentEventContext() ?: return
    if (!isCurrentEventContext(context)) return
    val type = event["type"] as? String ?: "error"
    val droppable = type == "pcm" || type == "amplitude"
    // Only pcm and amplitude events posted from another thread count toward the cap; state and
    // error events are never dropped for backlog.
    val queued =
        Looper.myLooper() != Looper.getMainLooper() && droppable
    // Increment then test: with 8 undelivered, the ninth bumps the count to 9, is undone and
    // dropped.
    if (
        queued &&
        pendingHighFrequencyEvents.incrementAndGet() >
        MAX_PENDING_HIGH_FREQUENCY_EVENTS
    ) {
      pendingHighFrequencyEvents.decrementAndGet()
      return
    }
    val action = Runnable {
      try {
        // Checked again on delivery because the generation may have changed between posting and
        // running.
        if (!isCurrentEventContext(context)) return@Runnable
        val payload = event.toMutableMap().apply { remove("type") }
        // The sequence is taken at delivery time on the main thread, so dropped events leave no
        // gaps.
        eventSequence += 1
        eventSink?.success(
            mapOf(
                "schemaVersion" to PROTOCOL_VERSION,
                "eventId" to UUID.randomUUID().toString(),
                "sessionId" to context.sessionId,
                "sequence" to eventSequence,
                "timestampMs" to System.currentTimeMillis(),
                "type" to if (type == "state") "stateChanged" else type,
                "payload" to payload,
            ),
        )
      } finally {
        // Released in finally so a throwing sink cannot leave the backlog count raised.
        if (queued) pendingHighFrequencyEvents.decrementAndGet()
      }
    }
    // On the main thread the event is sent immediately, so events from one call arrive in call
    // order.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action.run()
    } else {
      mainHandler.post(action)
    }
  }

  /**
   * Reads little-endian signed 16-bit samples, scales by 32767 and returns RMS and peak in dBFS; a
   * full-scale 32767 gives 0 dB and 16384 about -6.02 dB.
   */
  private fun levels(bytes: ByteArray): Pair<Double, Double> {
    if (bytes.size < 2) return Pair(-160.0, -160.0)
    var sum = 0.0
    var peak = 0.0
    var index = 0
    var sampleCount = 0
    // A trailing odd byte is ignored because a sample needs both bytes.
    while (index + 1 < bytes.size) {
      val low = bytes[index].toInt() and 0xff
      val high = bytes[index + 1].toInt() shl 8
      val sample = ((high or low).toShort()).toDouble() / Short.MAX_VALUE
      val magnitude = abs(sample)
      sum += magnitude * magnitude
      peak = maxOf(peak, magnitude)
      sampleCount += 1
      index += 2
    }
    if (sampleCount == 0) return Pair(-160.0, -160.0)
    // Values are floored at 1e-8 before the logarithm, so silence yields -160 dB instead of
    // negative infinity.
    val rms = sqrt(sum / sampleCount)
    return Pair(
        20.0 * log10(maxOf(rms, 0.00000001)),
        20.0 * log10(maxOf(peak, 0.00000001)),
    )
  }

  private fun backgroundUnsupported(): CaptureFailure = CaptureFailure(
      code = "UNSUPPORTED_CAPABILITY",
      message = "Background recording requires a microphone foreground " +
          "service and is not implemented.",
  )

  /**
   * PROTOCOL_VERSION is the only schema accepted in handshakes and requests, and
   * MAX_PENDING_HIGH_FREQUENCY_EVENTS is the emit backlog cap.
   */
  companion object {
    private const val METHOD_CHANNEL = "com.sydemex.cloud/audio_control.v1"
    private const val EVENT_CHANNEL = "com.sydemex.cloud/audio_events.v1"
    private const val PROTOCOL_VERSION = 1
    private const val MAX_PENDING_HIGH_FREQUENCY_EVENTS = 8
    private const val NATIVE_VERSION = "0.1.0"
    private const val TAG = "LatuAudioCapture"
    private const val OPUS_ENCODER_UNAVAILABLE = "OPUS_ENCODER_UNAVAILABLE"
  }

  /**
   * title and body are required; a missing channelName falls back to the title, and anything that
   * is not a map gives null.
   */
  private data class ForegroundNotice(
      val title: String,
      val body: String,
      val channelName: String,
  ) {
    companion object {
      fun from(raw: Any?): ForegroundNotice? {
        val map = raw as? Map<*, *> ?: return null
        val title = map["title"] as? String ?: return null
        val body = map["body"] as? String ?: return null
        val channelName = map["channelName"] as? String ?: title
        return ForegroundNotice(title, body, channelName)
      }
    }
  }

  private data class CaptureResources(
      val recorder: AudioRecord?,
      val worker: Thread?,
      val writer: CaptureFileWriter?,
      val config: CaptureConfig?,
  ) {
    /**
     * True when all four fields are null, so releasing can skip starting a thread.
     */
    val isEmpty: Boolean
      get() = recorder == null &&
          worker == null &&
          writer == null &&
          config == null
  }

  /**
   * wireName is the string sent to Dart in states and answers.
   */
  private enum class CaptureState(val wireName: String) {
    IDLE("idle"),
    PREPARING("preparing"),
    RECORDING("recording"),
    PAUSED("paused"),
    INTERRUPTED("interrupted"),
    STOPPING("stopping"),
    COMPLETED("completed"),
    FAILED("failed"),
    DISPOSED("disposed"),
  }

  private data class CaptureConfig(
      val sampleRateHz: Int,
      val channelCount: Int,
      val chunkDurationMs: Int,
      val outputFilePath: String?,
      val outputContainer: String,
      val emitPcmEvents: Boolean,
      val emitAmplitudeEvents: Boolean,
      val requestBackgroundExecution: Boolean,
      val foregroundNotice: ForegroundNotice?,
      val interruptionNotice: InterruptionNotice?,
      val finishingNotice: ForegroundNotice?,
  ) {
    companion object {
      /**
       * Fills defaults (16000 Hz, mono, 20 ms chunks, wav, both event kinds on, no background),
       * then rejects values outside the supported ranges with INVALID_CONFIGURATION.
       */
      fun from(arguments: Any?): CaptureConfig {
        val raw = arguments as? Map<*, *> ?: throw CaptureFailure(
            code = "INVALID_CONFIGURATION",
            message = "start requires a configuration map",
        )
        return CaptureConfig(
            sampleRateHz = (raw["sampleRateHz"] as? Number)?.toInt() ?: 16_000,
            channelCount = (raw["channelCount"] as? Number)?.toInt() ?: 1,
            chunkDurationMs = (raw["chunkDurationMs"] as? Number)?.toInt() ?: 20,
            outputFilePath = raw["outputFilePath"] as? String,
            outputContainer = raw["outputContainer"] as? String ?: "wav",
            emitPcmEvents = raw["emitPcmEvents"] as? Boolean ?: true,
            emitAmplitudeEvents = raw["emitAmplitudeEvents"] as? Boolean ?: true,
            requestBackgroundExecution = raw["requestBackgroundExecution"] as? Boolean
                ?: false,
            foregroundNotice = ForegroundNotice.from(raw["foregroundNotice"]),
            interruptionNotice = InterruptionNotice.from(raw["interruptionNotice"]),
            finishingNotice = ForegroundNotice.from(raw["finishingNotice"]),
        ).also {
          if (it.sampleRateHz !in 8_000..48_000) {
            throw CaptureFailure(
                "INVALID_CONFIGURATION",
                "sampleRateHz must be between 8000 and 48000",
            )
          }
          // Any channel count other than 1 is rejected, so channelCount is always 1 after parsing.
          if (it.channelCount != 1) {
            throw CaptureFailure(
                "INVALID_CONFIGURATION",
                "protocol version 1 supports mono only",
            )
          }
          if (it.chunkDurationMs !in 10..200) {
            throw CaptureFailure(
                "INVALID_CONFIGURATION",
                "chunkDurationMs must be between 10 and 200",
            )
          }
          if (it.outputContainer !in setOf("wav", "ogg")) {
            throw CaptureFailure(
                "INVALID_CONFIGURATION",
                "outputContainer must be one of wav / ogg",
            )
          }
          // A null path is allowed and means a generated cache file; only a blank one is rejected.
          if (it.outputFilePath?.isBlank() == true) {
            throw CaptureFailure(
                "INVALID_CONFIGURATION",
                "outputFilePath cannot be blank",
            )
          }
        }
      }

    }
  }

  private class CaptureFailure(
      val code: String,
      override val message: String,
      val errorDetails: Any? = null,
  ) : Exception(message) {
    /**
     * Decides the recoverable flag sent with errors; codes not listed, such as UNSUPPORTED_SCHEMA
     * or OPUS_ENCODER_UNAVAILABLE, report false.
     */
    val recoverable: Boolean
      get() = when (code) {
        "PERMISSION_DENIED",
        "INVALID_STATE",
        "NOT_INITIALIZED",
        "FILE_IO_FAILURE",
        "ENCODER_FAILURE",
        "AUDIO_SESSION_UNAVAILABLE" -> true
        else -> false
      }

    val flutterDetails: Map<String, Any?>
      get() = mapOf(
          "recoverable" to recoverable,
          "details" to errorDetails,
      )
  }

  /**
   * Both strings are required; otherwise there is no interrupted notice and showInterruptedNotice
   * leaves the current notice as it is.
   */
  private data class InterruptionNotice(
      val interruptedTitle: String,
      val interruptedBody: String,
  ) {
    companion object {
      fun from(raw: Any?): InterruptionNotice? {
        val map = raw as? Map<*, *> ?: return null
        val title = map["interruptedTitle"] as? String ?: return null
        val body = map["interruptedBody"] as? String ?: return null
        return InterruptionNotice(title, body)
      }
    }
  }

  private data class RequestEnvelope(
      val schemaVersion: Int,
      val requestId: String,
      val sessionId: String,
      val method: String,
      val payload: Map<String, Any?>,
  ) {
    companion object {
      /**
       * Every field is mandatory, and ids and method must be non-blank; any gap throws
       * UNSUPPORTED_SCHEMA.
       */
      fun from(arguments: Any?): RequestEnvelope {
        val raw = arguments as? Map<*, *> ?: throw CaptureFailure(
            code = "UNSUPPORTED_SCHEMA",
            message = "Malformed request envelope.",
        )
        // Any Number is accepted here and converted with toInt.
        val version = raw["schemaVersion"] as? Number
            ?: throw CaptureFailure(
                code = "UNSUPPORTED_SCHEMA",
                message = "Missing integer schemaVersion.",
            )
        val requestId = (raw["requestId"] as? String)
            ?.takeIf(String::isNotBlank)
            ?: throw CaptureFailure(
                code = "UNSUPPORTED_SCHEMA",
                message = "Missing requestId.",
            )
        val sessionId = (raw["sessionId"] as? String)
            ?.takeIf(String::isNotBlank)
            ?: throw CaptureFailure(
                code = "UNSUPPORTED_SCHEMA",
                message = "Missing sessionId.",
            )
        val method = (raw["method"] as? String)
            ?.takeIf(String::isNotBlank)
            ?: throw CaptureFailure(
                code = "UNSUPPORTED_SCHEMA",
                message = "Missing method.",
            )
        val rawPayload = raw["payload"] as? Map<*, *> ?: throw CaptureFailure(
            code = "UNSUPPORTED_SCHEMA",
            message = "Missing payload map.",
        )
        // The payload is copied into an insertion-ordered map, and the first non-string key
        // rejects the whole envelope.
        val payload = linkedMapOf<String, Any?>()
        rawPayload.forEach { (key, value) ->
          val stringKey = key as? String ?: throw CaptureFailure(
              code = "UNSUPPORTED_SCHEMA",
              message = "Payload keys must be strings.",
          )
          payload[stringKey] = value
        }
        return RequestEnvelope(
            schemaVersion = version.toInt(),
            requestId = requestId,
            sessionId = sessionId,
            method = method,
            payload = payload,
        )
      }
    }
  }
}
