// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that Flutter's tools write:
// no Flutter plugins are part of this project, so it registers none.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
  fun registerWith(activity: FlutterActivity) {}
}
