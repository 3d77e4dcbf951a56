/*
 * Adds one new instance each of LatuAudioCapturePlugin and LatuPNotePlugin to the given engine's
 * plug-in registry.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plug-ins, as Flutter's tool generates them.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.sydemex.audio_capture.LatuAudioCapturePlugin());
        flutterEngine.getPlugins().add(new com.sydemex.pnote.LatuPNotePlugin());
    }
}
