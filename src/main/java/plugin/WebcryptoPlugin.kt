package plugin

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** WebcryptoPlugin */
class WebcryptoPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will handle the communication between Flutter and native Android
  ///
  /// This reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the plugin is detached from the Flutter Engine
  lateinit var channel : MethodChannel

  /**
   * Binds this handler to the "webcrypto" channel, so the Dart side must use the same channel
   * name.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "webcrypto")
    channel.setMethodCallHandler(this)
  }

  /**
   * Only "getPlatformVersion" is answered. Any other method gets notImplemented, which Flutter
   * reports to Dart as a missing plugin.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Needs onAttachedToEngine to have run first, or the lateinit channel throws on access.
    channel.setMethodCallHandler(null)
  }
}
