// Stand-in for the Flutter embedding's FlutterActivity (engine not served): an Activity that makes an
// engine in onCreate and configures it, registering the app's generated plugins as Flutter does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only makes and configures the engine; Flutter's activity also shows a Flutter view and
        // runs Dart code.
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Registers the plugins of io.flutter.plugins.GeneratedPluginRegistrant, when the app has one. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.w("FlutterActivity", "Plugins not registered", e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
