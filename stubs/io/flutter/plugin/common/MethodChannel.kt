// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel and MethodCall: a channel
// gives its handler to the FlutterView, which calls it for the Flutter side.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val view: FlutterView, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Unlike Flutter's Result, this one has no error(), so a handler can only succeed or answer not
   * implemented.
   */
  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    view.handlers[name] = handler
  }
}
