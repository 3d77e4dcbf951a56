// Stand-in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.plugin.common;

/**
 * Stand-in: one call on a method channel.
 */
public final class MethodCall {
    /**
     * Flutter's class also has argument(key) to read map arguments.
     */
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
