// Stand-in for the Flutter engine's plugin registry (engine not served): attaches each plugin added.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {

    private final BinaryMessenger binaryMessenger;

    public PluginRegistry(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public void add(FlutterPlugin plugin) {
        // Repeat adds reattach; Flutter skips plugins already added.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(binaryMessenger));
    }
}
