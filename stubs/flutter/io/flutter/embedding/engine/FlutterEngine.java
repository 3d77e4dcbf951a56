// Stand-in for the Flutter engine, which no registry here serves: only what this project calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the engine with its messenger and its plug-in registry. An added plug-in is attached
 * with the application context and the messenger; destroy detaches every plug-in.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Registry plugins;

    public FlutterEngine(Context context) {
        plugins = new Registry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.removeAll();
    }

    private static final class Registry implements PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final List<FlutterPlugin> attached = new ArrayList<>();

        Registry(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            // A second plug-in of the same class is added and attached again, whereas Flutter's
            // registry logs a warning and skips it.
            attached.add(plugin);
            plugin.onAttachedToEngine(binding);
        }

        @Override
        public void removeAll() {
            for (FlutterPlugin plugin : attached) {
                plugin.onDetachedFromEngine(binding);
            }
            attached.clear();
        }
    }
}
