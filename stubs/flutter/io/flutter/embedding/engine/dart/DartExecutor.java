// Stand-in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in: the Dart side's end of the engine; here only its messenger.
 */
public class DartExecutor {
    /**
     * Unlike Flutter's executor, this one is not itself a BinaryMessenger.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
