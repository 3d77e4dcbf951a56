// Stand-in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.embedding.engine.plugins;

/**
 * Stand-in: the engine's plug-ins.
 */
public interface PluginRegistry {

    /**
     * Flutter's registry also has get, has and remove.
     */
    void add(FlutterPlugin plugin);

    void removeAll();
}
