/*
 * Connects a Flutter method channel and event channel to the PNote recording-card SDK. Each call's
 * arguments are parsed into a RequestEnvelope and checked against the channel method and
 * PROTOCOL_VERSION before routing. A "getCapabilities" handshake builds the live PCM decoder and
 * Opus batcher, binds the SDK once and records activeSessionId, which later device commands must
 * match. Recording callbacks flow through the batcher and decoder into emit, which stamps session
 * and sequence and delivers on the main looper. disposeBridge drops the session and unbinds the
 * SDK, while decodeOpusFile converts a whole file on its own thread.
 */
package com.sydemex.pnote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.selmetix.pnote.ui.DeviceDataListener
import com.selmetix.pnote.ui.PNote
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class LatuPNotePlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
  /**
   * Parsed call arguments; response() echoes schemaVersion, requestId and sessionId back so Dart
   * can match replies to requests.
   */
  private data class RequestEnvelope(
    val schemaVersion: Int,
    val requestId: String,
    val sessionId: String,
    val method: String,
    val payload: Map<String, Any?>,
  ) {
    companion object {
      /**
       * Needs a map with a numeric schemaVersion, non-blank requestId, sessionId and method, and a
       * map payload; every failure is UNSUPPORTED_SCHEMA, which onMethodCall reports through
       * result.error.
       */
      fun from(arguments: Any?): RequestEnvelope {
        val map = arguments as? Map<*, *> ?: throw
          BridgeFailure(
            code = "UNSUPPORTED_SCHEMA",
            message = "Malformed request envelope."
          )
        // Any Number passes and is truncated by toInt, so 1.9 is read as 1.
        val schemaVersion = (map["schemaVersion"] as? Number)?.toInt() ?: throw
          BridgeFailure("UNSUPPORTED_SCHEMA", "Missing integer schemaVersion.")
        val requestId = (map["requestId"] as? String)?.takeIf(String::isNotBlank)
          ?: throw BridgeFailure("UNSUPPORTED_SCHEMA", "Missing requestId.")
        val sessionId = (map["sessionId"] as? String)?.takeIf(String::isNotBlank)
          ?: throw BridgeFailure("UNSUPPORTED_SCHEMA", "Missing sessionId.")
        val method = (map["method"] as? String)?.takeIf(String::isNotBlank)
          ?: throw BridgeFailure("UNSUPPORTED_SCHEMA", "Missing method.")
        val rawPayload = map["payload"] as? Map<*, *> ?: throw
          BridgeFailure("UNSUPPORTED_SCHEMA", "Missing payload map.")
        // Rebuilds the payload with String keys; one non-String key rejects the whole request.
        val payload = rawPayload.entries.associateBy(
          keySelector = {
            it.key as? String ?: throw BridgeFailure(
              "UNSUPPORTED_SCHEMA",
              "Payload keys must be strings."
            )
          },
          valueTransform = Map.Entry<*, *>::value
        )
        return RequestEnvelope(schemaVersion, requestId, sessionId, method, payload)
      }
    }
  }

  /**
   * Carries a channel error code and a recoverable flag (false unless given); onMethodCall sends
   * it via result.error, emitError as an "error" event.
   */
  private class BridgeFailure(
    val code: String,
    override val message: String,
    val recoverable: Boolean = false,
  ) : Exception(message)

  private lateinit var applicationContext: Context
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel

  /**
   * Posts event delivery and file-decode replies onto the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set by onListen, cleared by onCancel and detach; while null, emit still runs but its events go
   * nowhere.
   */
  @Volatile
  private var eventSink: EventChannel.EventSink? = null
  /**
   * Live decoder, replaced on every handshake, flushed on stop commands and released by
   * disposeBridge.
   */
  private var decoder: OpusPcmDecoder? = null
  @Volatile
  private var opusPackets: OpusPacketBatcher? = null
  /**
   * Set by handshake and cleared by disposeBridge; it gates device commands in onMethodCall and
   * every emit, so events captured under an older session are dropped.
   */
  @Volatile
  private var activeSessionId: String? = null
  /**
   * Keeps PNote.init to one call across repeated handshakes until disposeBridge unbinds.
   */
  private var sdkBound = false
  /**
   * Reset to 0 per handshake and raised only inside emit's main-looper Runnable, so the first
   * event that passes the session check gets 1.
   */
  private var eventSequence = 0L
  /**
   * Count binary events queued but not yet run; PCM audio and file data share the first counter
   * (cap 8), Opus batches use the second (cap 32).
   */
  private val pendingBinaryEvents = AtomicInteger(0)
  private val pendingOpusEvents = AtomicInteger(0)

  private val vendorListener = object : DeviceDataListener {
    override fun onDeviceDataEvent(data: String?) {
      data?.let { emit("deviceMessage", mapOf("json" to it)) }
    }

    // The same record chunk feeds both paths, so one device stream yields both "opusAudio" and
    // "audio" events.
    override fun onDeviceRecordData(data: ByteArray?) {
      data ?: return
      opusPackets?.feed(data)
      decoder?.feed(data)
    }

    override fun onDeviceFileData(data: ByteArray?) {
      data ?: return
      // Shares the PCM backpressure counter, so once 8 binary events are queued, further file
      // chunks are dropped rather than delayed.
      emit("fileData", mapOf("data" to data), binary = true)
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
    eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
    methodChannel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
  }

  /**
   * Handlers are removed before disposeBridge so no new call arrives while the SDK is being
   * unbound.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    eventSink = null
    disposeBridge()
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * "getCapabilities", "dispose" and "decodeOpusFile" skip the session check and so work before
   * any handshake; every other method needs the handshake's sessionId.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      val request = RequestEnvelope.from(call.arguments)
      // For example, a call on channel method "connect" whose envelope says "query" is rejected.
      if (request.method != call.method) throw
        BridgeFailure(
          code = "UNSUPPORTED_SCHEMA",
          message = "Envelope method ${request.method} does not match channel method ${call.method}."
        )
      if (request.schemaVersion != PROTOCOL_VERSION) throw
        BridgeFailure(
          code = "UNSUPPORTED_SCHEMA",
          message = "Native protocol $PROTOCOL_VERSION cannot serve schemaVersion ${request.schemaVersion}."
        )

      when (call.method) {
        "getCapabilities" -> result.success(response(request, handshake(request)))
        "dispose" -> {
          disposeBridge()
          result.success(response(request, emptyMap()))
        }
        "decodeOpusFile" -> decodeOpusFile(request, result)
        else -> {
          // This check runs before dispatch, so an unknown method with a stale session reports
          // NOT_INITIALIZED rather than notImplemented.
          if (activeSessionId != request.sessionId) throw
            BridgeFailure(
              code = "NOT_INITIALIZED",
              message = "Complete the protocol handshake before using the recording card."
            )
          // dispatch returns false only for method names it has no branch for.
          if (dispatch(call.method, request.payload)) result.success(
            response(
              request,
              emptyMap()
            )
          ) else result.notImplemented()
        }
      }
    } catch (failure: BridgeFailure) {
      // Only BridgeFailure carries the recoverable flag; any other throwable becomes INTERNAL with
      // null details.
      result.error(failure.code, failure.message, mapOf("recoverable" to failure.recoverable))
    } catch (failure: Throwable) {
      result.error("INTERNAL", failure.message ?: failure.javaClass.simpleName, null)
    }
  }

  /**
   * Defaults are 16000 Hz and 40-byte frames; validation runs before any field changes, so a
   * rejected configuration leaves the current session untouched.
   */
  private fun handshake(request: RequestEnvelope): Map<String, Any?> {
    val sampleRateHz = (request.payload["sampleRateHz"] as? Number)?.toInt() ?: 16_000
    val opusFrameBytes =
      (request.payload["opusFrameBytes"] as? Number)?.toInt() ?: 40
    if (sampleRateHz !in 8_000..48_000 || opusFrameBytes !in 1 until 1_276) throw
      BridgeFailure(
        code = "INVALID_CONFIGURATION",
        message = "Unsupported sampleRateHz/opusFrameBytes."
      )

    decoder?.release()
    // Samples in 200 ms: at 16000 Hz that is 3200, and batchBytes becomes 6400.
    val framesPerChunk = sampleRateHz * 200 / 1_000
    decoder = OpusPcmDecoder(
      sampleRateHz = sampleRateHz,
      frameBytes = opusFrameBytes,
      batchBytes = framesPerChunk * 2,
      onPcm = { chunk -> emit("audio", mapOf("data" to chunk), binary = true) },
      onError = { detail ->
        emitError(BridgeFailure("ENCODER_FAILURE", detail, recoverable = true))
      }
    )
    // 100 / 20 gives 5 packets per batch; coerceAtLeast keeps it at 1 or more should the constants
    // change.
    val packetsPerBatch = 1.coerceAtLeast(AUDIO_BATCH_MS / OPUS_PACKET_MS)
    opusPackets = OpusPacketBatcher(
      frameBytes = opusFrameBytes,
      batchPackets = packetsPerBatch,
      onBatch = { batch, firstPacket ->
        emit(
          "opusAudio",
          mapOf("data" to batch, "frameBytes" to opusFrameBytes, "firstPacket" to firstPacket),
          binary = true,
          pending = pendingOpusEvents,
          maxPending = MAX_PENDING_OPUS_EVENTS
        )
      }
    )
    // The session switches here, so queued events of the previous session fail emit's re-check and
    // are dropped.
    eventSequence = 0
    activeSessionId = request.sessionId

    // If init throws, sdkBound stays false and the next handshake tries again; the failure is a
    // recoverable DEVICE_ERROR.
    if (!sdkBound) {
      runCatching { PNote.init(applicationContext, vendorListener) }
        .getOrElse { throw BridgeFailure("DEVICE_ERROR", it.message ?: it.javaClass.simpleName, recoverable = true) }
      sdkBound = true
    }
    // Only a boolean true turns logging on; any other value or absence turns it off.
    runCatching { PNote.setShowLog(request.payload["verboseLogging"] == true) }
      .getOrElse { throw BridgeFailure("DEVICE_ERROR", it.message ?: it.javaClass.simpleName, recoverable = true) }
    return mapOf(
      "protocolVersion" to PROTOCOL_VERSION,
      "nativeVersion" to NATIVE_VERSION,
      "platform" to "android",
      "available" to true,
      "sampleRateHz" to sampleRateHz,
      "busyLoopPacing" to "not-applicable",
      "liveOpusPackets" to true,
    )
  }

  /**
   * Clearing the session first makes emit drop new and already-queued events; sdkBound is reset
   * before the SDK calls, whose exceptions runCatching swallows, so a second dispose skips them.
   */
  private fun disposeBridge() {
    activeSessionId = null
    decoder?.release()
    decoder = null
    opusPackets = null
    if (sdkBound) {
      sdkBound = false
      runCatching { PNote.closeConnect() }
      runCatching { PNote.unBindService(applicationContext) }
    }
  }

  /**
   * Payload checks throw INVALID_CONFIGURATION before the SDK is called; SDK exceptions become
   * DEVICE_ERROR through sdkCall.
   */
  private fun dispatch(method: String, payload: Map<String, Any?>): Boolean {
    when (method) {
      "startScan" -> sdkCall { PNote.startSearch() }
      "stopScan" -> sdkCall { PNote.stopSearch() }
      "connect" -> {
        val name = requireString(payload, "name")
        val address = requireString(payload, "address")
        sdkCall { PNote.connectDevice(name, address) }
      }
      "disconnect" -> sdkCall { PNote.closeConnect() }
      "query" -> {
        when (requireString(payload, "kind")) {
          "fileList" -> sdkCall { PNote.getRecordFileList() }
          "battery" -> sdkCall { PNote.getCBC() }
          "version" -> sdkCall { PNote.getDeviceVersion() }
          "serialNumber" -> sdkCall { PNote.getSn() }
          "capacity" -> sdkCall { PNote.getDeviceCapacity() }
          "gain" -> sdkCall { PNote.getDeviceGain() }
          "lowPowerMode" -> sdkCall { PNote.getDeviceLowPowerRecordMode() }
          "recordState" -> sdkCall { PNote.getRecordState() }
          "recordDuration" -> sdkCall { PNote.getTimeOnlyRecording() }
          "recordingFileName" -> sdkCall { PNote.getFileNameOnlyRecording() }
          else -> throw BridgeFailure("INVALID_CONFIGURATION", "Unknown query kind.")
        }
      }
      "syncTime" -> sdkCall { PNote.syncTime() }
      "startFileTransfer" -> {
        val name = requireString(payload, "name")
        // offset defaults to 0; a numeric end selects the ranged transfer call.
        val offset = (payload["offset"] as? Number)?.toInt() ?: 0
        val end = (payload["end"] as? Number)?.toInt()
        sdkCall {
          if (end == null) PNote.startGetFile(name, offset) else PNote.startGetFileByFromToEnd(name, offset, end)
        }
      }
      "stopFileTransfer" -> {
        val name = requireString(payload, "name")
        sdkCall { PNote.stopGetFile(name) }
      }
      "deleteFile" -> {
        val name = requireString(payload, "name")
        sdkCall { PNote.deleteReordFile(name) }
      }
      "deleteAllFiles" -> sdkCall { PNote.deleteAllReordFile() }
      "startRecording" -> sdkCall { PNote.startRecord() }
      "pauseRecording" -> sdkCall { PNote.pauseRecord() }
      "resumeRecording" -> sdkCall { PNote.continueRecord() }
      "stopRecording" -> {
        sdkCall { PNote.stopRecord() }
        // Pushes out PCM and Opus data still buffered below a full batch.
        decoder?.flush()
        opusPackets?.flush()
      }
      "setGain" -> {
        // Only a missing or non-numeric level is rejected here; the 1..3 range in the message is
        // not checked before the SDK call.
        val level = (payload["level"] as? Number)?.toInt() ?: throw
          BridgeFailure("INVALID_CONFIGURATION", "setGain requires level 1..3.")
        sdkCall { PNote.setDeviceGain(level) }
      }
      "setLowPowerMode" -> sdkCall {
        PNote.setDeviceLowPowerRecordMode(if (payload["enabled"] == true) 1 else 0)
      }
      "setAppForeground" -> sdkCall {
        // true maps to 1, anything else to 2.
        PNote.sendAppShowState(if (payload["foreground"] == true) 1 else 2)
      }
      "acknowledgeButton" -> {
        when (requireString(payload, "action")) {
          "start" -> sdkCall { PNote.startBtnBackRecord() }
          "pause" -> sdkCall { PNote.pauseBtnBackRecord() }
          "resume" -> sdkCall { PNote.continueBtnBackRecord() }
          "stop" -> {
            // Same flushing as stopRecording, so a device-initiated stop also releases partial
            // batches.
            sdkCall { PNote.stopBtnBackRecord() }
            decoder?.flush()
            opusPackets?.flush()
          }
          else -> throw BridgeFailure("INVALID_CONFIGURATION", "Unknown button action.")
        }
      }
      else -> return false
    }
    return true
  }

  /**
   * Sent as a non-binary event, so it never counts against the pending caps.
   */
  private fun emitError(failure: BridgeFailure) {
    emit(
      "error",
      mapOf(
        "code" to failure.code,
        "message" to failure.message,
        "recoverable" to failure.recoverable,
      ),
    )
  }

  /**
   * Drops events when no session exists, caps queued binary events, then sends from the main
   * looper. With 8 PCM events pending, a ninth raises the count to 9 > 8, is undone and dropped.
   */
  private fun emit(
    type: String,
    payload: Map<String, Any?>,
    binary: Boolean = false,
    pending: AtomicInteger = pendingBinaryEvents,
    maxPending: Int = MAX_PENDING_BINARY_EVENTS,
  ) {
    val session = activeSessionId ?: return
    if (binary && pending.incrementAndGet() > maxPending) {
      pending.decrementAndGet()
      return
    }
    val send = Runnable {
      try {
        // Re-checked on the main looper, since a handshake or dispose may have run after the event
        // was queued.
        if (activeSessionId != session) return@Runnable
        eventSequence += 1
        eventSink?.success(
          mapOf(
            "schemaVersion" to PROTOCOL_VERSION,
            "eventId" to UUID.randomUUID().toString(),
            "sessionId" to session,
            "sequence" to eventSequence,
            "timestampMs" to System.currentTimeMillis(),
            "type" to type,
            "payload" to payload,
          ),
        )
      } finally {
        // Decremented in finally so dropped or failed sends still free their slot.
        if (binary) pending.decrementAndGet()
      }
    }
    // Runs inline on the main looper, keeping event order there; other threads post.
    if (Looper.myLooper() == Looper.getMainLooper()) send.run() else mainHandler.post(send)
  }

  /**
   * Argument errors throw on the calling thread; decoding runs on a new thread and the reply is
   * posted to the main looper.
   */
  private fun decodeOpusFile(request: RequestEnvelope, result: Result) {
    val payload = request.payload
    val input = requireString(payload, "input")
    val output = requireString(payload, "output")
    val sampleRate = (payload["sampleRateHz"] as? Number)?.toInt() ?: 16_000
    val frameBytes = (payload["opusFrameBytes"] as? Number)?.toInt() ?: 40
    if (frameBytes !in 1 until 1_276 || sampleRate !in 8_000..48_000) throw
      BridgeFailure(
        code = "INVALID_CONFIGURATION",
        message = "decodeOpusFile requires a sane sample rate and frame size."
      )

    Thread {
      var totalBytes = 0L
      var error: BridgeFailure? = null
      val done = CountDownLatch(1)
      var currentDecoder: OpusPcmDecoder? = null
      try {
        // Opened in append mode, so existing bytes stay and pcmBytes counts only what this call
        // wrote.
        FileOutputStream(output, true).use { stream ->
          currentDecoder = OpusPcmDecoder(
            sampleRateHz = sampleRate,
            frameBytes = frameBytes,
            batchBytes = 65_536 * 2,
            onPcm = { chunk ->
              stream.write(chunk)
              totalBytes += chunk.size
            },
            onError = { detail ->
              error = BridgeFailure("DECODE_FAILED", detail, recoverable = false)
              done.countDown()
            },
          )
          FileInputStream(input).use { raw ->
            val buffer = ByteArray(maxOf(frameBytes, 65_536 / frameBytes * frameBytes))
            while (true) {
              val read = raw.read(buffer)
              if (read <= 0) break
              // copyOf hands the decoder its own array, since buffer is overwritten by the next
              // read.
              currentDecoder?.feed(buffer.copyOf(read))
            }
          }
          // The latch opens on flush completion or on a decoder error. The wait is bounded at 30
          // seconds, and a decode still running then is reported as failed.
          currentDecoder?.flush { done.countDown() }
          if (!done.await(30, TimeUnit.SECONDS)) {
            error = BridgeFailure("DECODE_FAILED", "decode timed out", recoverable = false)
          }
          stream.flush()
        }
      } catch (failure: Throwable) {
        // Any exception, including failure to open either file, is reported as FILE_IO_FAILURE and
        // replaces an earlier decode error.
        error = BridgeFailure("FILE_IO_FAILURE", failure.message ?: "decode failed")
      } finally {
        currentDecoder?.release()
      }
      // Copied into vals so the posted lambda captures the final values.
      val outcome = error
      val bytes = totalBytes
      mainHandler.post {
        if (outcome != null) result.error(outcome.code, outcome.message, null)
        else result.success(response(request, mapOf("pcmBytes" to bytes)))
      }
    }.start()
  }

  private fun response(request: RequestEnvelope, payload: Map<String, Any?>): Map<String, Any?> =
    mapOf(
      "schemaVersion" to request.schemaVersion,
      "requestId" to request.requestId,
      "sessionId" to request.sessionId,
      "payload" to payload,
    )

  /**
   * Missing, non-String and blank values all throw INVALID_CONFIGURATION naming the key.
   */
  private fun requireString(payload: Map<String, Any?>, key: String): String =
    (payload[key] as? String)?.takeIf(String::isNotBlank) ?: throw
      BridgeFailure(
        code = "INVALID_CONFIGURATION",
        message = "$key must be a non-empty string."
      )

  /**
   * Turns any exception from the SDK call into a recoverable DEVICE_ERROR.
   */
  private fun sdkCall(block: () -> Unit) {
    runCatching(block).getOrElse {
      throw BridgeFailure(
        code = "DEVICE_ERROR",
        message = it.message ?: it.javaClass.simpleName,
        recoverable = true
      )
    }
  }

  companion object {
    private const val PROTOCOL_VERSION = 1
    private const val NATIVE_VERSION = "0.1.0"
    private const val METHOD_CHANNEL = "com.sydemex.cloud/pnote_control.v1"
    private const val EVENT_CHANNEL = "com.sydemex.cloud/pnote_events.v1"
    /**
     * Together these set the Opus batch size computed in handshake.
     */
    private const val AUDIO_BATCH_MS = 100
    private const val OPUS_PACKET_MS = 20
    /**
     * Caps on queued binary events per counter, checked in emit.
     */
    private const val MAX_PENDING_BINARY_EVENTS = 8
    private const val MAX_PENDING_OPUS_EVENTS = 32
  }
}
