// Stand-in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: keeps, by channel name, the handlers that the channels register, so that a caller
 * playing the Dart side can reach them.
 */
public class BinaryMessenger {
    /**
     * Flutter's BinaryMessenger is an interface, but this class only stores handlers.
     */
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
}
