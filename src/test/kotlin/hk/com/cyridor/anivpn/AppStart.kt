// Start example, not run by the plain test command: Robolectric is the Android host, this class the Flutter side.
//   mvn -B test -Dtest=AppStart -Dcalls="vpn connectVPNPermission; vpn tryToGetVPNConnectionStatus"
// Each call is "<vpn|payment> <method> [key=value ...]"; each reply and each activity the app starts is printed.
package hk.com.cyridor.anivpn

import android.app.Activity
import android.content.ComponentName
import android.net.VpnService
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.outline.vpn.VpnTunnelService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    // Bind requests for the VpnTunnelService component get this service's binder, so the
    // activity's bindService reaches this instance, whose connections the VPN calls change.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnTunnelService::class.java),
      Robolectric.setupService(VpnTunnelService::class.java).onBind(null))
    // Asked before the activity starts: a non-null result is the consent intent, and the loop
    // below compares started activities with it to find the consent screen.
    val consent = VpnService.prepare(app)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val activity = controller.get()
    val channels = mapOf("vpn" to "hk.com.cyridor.anivpn/vpnmethodandroid",
      "payment" to "hk.com.cyridor.anivpn/paymentmethodandroid")
    // The calls property is split on semicolons and blank pieces are dropped, so leaving it unset
    // launches the app, sends nothing and closes it.
    for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = line.split(Regex("\\s+"))
      val arguments = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
      // A first word other than vpn or payment makes getValue throw, and a one-word line fails on
      // words[1].
      val reply = activity.flutterView.send(channels.getValue(words[0]), words[1], arguments)
      println("$line -> $reply")
      while (true) {
        // Takes every activity the call started, one at a time, until none is left; only the
        // consent screen gets an answer.
        val started = shadowOf(activity).nextStartedActivityForResult ?: break
        println("started: ${started.intent.action} ${started.intent.data} for result ${started.requestCode}")
        if (consent != null && started.intent.filterEquals(consent)) {
          println("user agrees to the VPN")
          // Setting the prepare result to null first makes later consent checks report granted,
          // which matches the RESULT_OK answer.
          ShadowVpnService.setPrepareResult(null)
          shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
      }
      // Runs the main-thread work the call posted, such as status broadcasts from the service,
      // before the next call.
      shadowOf(Looper.getMainLooper()).idle()
    }
    controller.pause().stop().destroy()
  }
}
