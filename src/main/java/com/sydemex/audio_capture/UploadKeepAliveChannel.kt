/*
 * Answers Flutter method calls: "hold" builds notification content from the argument map and
 * replies once the foreground service reports, while "release" replies at once without waiting for
 * the service to stop.
 */
package com.sydemex.audio_capture

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Method channel bridge for [RecordingForegroundService.holdForUpload] /
 * [RecordingForegroundService.releaseUpload].
 */
class UploadKeepAliveChannel(
  private val context: Context
) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "hold" -> {
        val arguments = call.arguments as? Map<*, *>
        val title = arguments?.get("title") as? String ?: ""
        val body = arguments?.get("body") as? String ?: ""
        // A missing or non-string channel name falls back to the title, so {"title": "Upload"}
        // gives channel name "Upload".
        val channelName = arguments?.get("channelName") as? String ?: title
        val content = RecordingForegroundService.Content(title, body, channelName, false)
        // The reply is sent from the outcome callback, so Dart waits for it; reason is null when
        // held.
        RecordingForegroundService.holdForUpload(context, content) { started, reason ->
          result.success(mapOf("held" to started, "reason" to reason))
        }
      }
      "release" -> {
        RecordingForegroundService.releaseUpload(context)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  companion object {
    const val NAME = "com.sydemex.cloud/upload_keepalive.v1"
  }
}
