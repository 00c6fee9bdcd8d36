// Stand-in for the Flutter engine's io.flutter.view.FlutterView: it draws nothing; it keeps each channel's
// handler, and send() is how the Flutter side (start example, tests) calls a channel and reads its reply.
package io.flutter.view

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView {
  internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  object NotImplemented {
    override fun toString() = "not implemented"
  }

  fun send(channel: String, method: String, arguments: Any? = null): Any? {
    var reply: Any? = null
    handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun notImplemented() { reply = NotImplemented }
    })
    // A reply given after the handler returns is lost and null comes back; Flutter accepts replies
    // later.
    return reply
  }
}
