// Stand-in for the Flutter engine's io.flutter.app.FlutterActivity: an Activity whose flutterView,
// made when it is created, holds the method channels. No engine runs and nothing is drawn.
package io.flutter.app

import android.app.Activity
import android.os.Bundle
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
  lateinit var flutterView: FlutterView
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterView = FlutterView()
  }
}
