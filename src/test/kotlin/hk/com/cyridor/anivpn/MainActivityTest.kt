/*
 * Tests MainActivity under Robolectric by calling its two method channels through the stub
 * FlutterView, then checking the replies, the activities it starts, what it prints, its log
 * records and the connections held by the stub VpnTunnelService. setUp binds that service so the
 * activity's bind reaches it, captures the "MainActivity" logger and redirects System.out;
 * tearDown restores both. Every test must call launch() first, because activity reads the
 * controller that launch() sets. ShadowVpnService.setPrepareResult(null) stands for consent
 * already given; without it, the first prepare yields a consent intent.
 */
package hk.com.cyridor.anivpn

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import io.flutter.view.FlutterView
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.outline.vpn.VpnTunnelService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val vpnChannel = "hk.com.cyridor.anivpn/vpnmethodandroid"
  private val paymentChannel = "hk.com.cyridor.anivpn/paymentmethodandroid"
  private lateinit var app: Application
  private lateinit var service: VpnTunnelService
  private lateinit var controller: ActivityController<MainActivity>
  /**
   * A getter, so each use reads the current controller; before launch() it throws
   * UninitializedPropertyAccessException.
   */
  private val activity get() = controller.get()

  private val logger = Logger.getLogger("MainActivity")
  private val logs = ArrayList<String>()
  private val logHandler = object : Handler() {
    // Each record becomes "LEVEL message", such as "FINE Service broadcast: stop, 1, 0", and the
    // broadcast test matches these strings exactly.
    override fun publish(record: LogRecord) { logs += "${record.level} ${record.message}" }
    override fun flush() {}
    override fun close() {}
  }
  private val printed = ByteArrayOutputStream()
  private val stdout = System.out

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    service = Robolectric.setupService(VpnTunnelService::class.java)
    // Bind requests for the VpnTunnelService component get this service's binder, so connect and
    // disconnect calls change the connection map that the tests read.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnTunnelService::class.java), service.onBind(null))
    // Level.ALL lets FINE records through. The handler's own level defaults to ALL.
    logger.level = Level.ALL
    logger.addHandler(logHandler)
    // The stream flushes on every write, so printed output is readable at once; takePrinted()
    // returns it and clears it, so each check sees only output since the last take.
    System.setOut(PrintStream(printed, true))
  }

  @After
  fun tearDown() {
    System.setOut(stdout)
    logger.removeHandler(logHandler)
  }

  private fun launch() {
    val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // Checks that the manifest's launcher entry resolves to MainActivity before setup() runs it
    // through create, start and resume.
    assertEquals(MainActivity::class.java.name, launchIntent.component!!.className)
    controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
  }

  private fun vpn(method: String, arguments: Any? = null) = activity.flutterView.send(vpnChannel, method, arguments)
  private fun connect(host: String = "127.0.0.1") =
    vpn("tryToConnectVPN", mapOf("ip" to host, "port" to "8388", "password" to "secret"))
  private fun payment(method: String) = activity.flutterView.send(paymentChannel, method)
  private fun nextStarted() = shadowOf(activity).nextStartedActivityForResult
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  private fun takePrinted() = printed.toString().also { printed.reset() }

  @Test
  fun startAndClose() {
    launch()
    assertTrue(takePrinted().contains("onResume"))
    // single() fails unless exactly one bind happened at start; after destroy, that same
    // connection must be the only one unbound.
    val connection = shadowOf(app).boundServiceConnections.single()
    controller.pause().stop().destroy()
    assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)
  }

  @Test
  fun vpnPermission() {
    launch()
    // Without consent the reply is "denied", and the consent screen is started with request code
    // 1985.
    assertEquals("denied", vpn("connectVPNPermission"))
    val consent = nextStarted()
    assertEquals(1985, consent.requestCode)
    // The consent intent compares equal, on action, data, type, class and categories, to an empty
    // Intent.
    assertTrue(consent.intent.filterEquals(Intent()))
    ShadowVpnService.setPrepareResult(null)
    assertEquals("granted", vpn("connectVPNPermission"))
    assertNull(nextStarted())
  }

  @Test
  fun connectWithConsentStartsConnectionOne() {
    launch()
    ShadowVpnService.setPrepareResult(null)
    assertEquals("on", connect())
    // The first connection gets id "1", and its config is fixed JSON: the port stays a string, and
    // the name and method are constants.
    val config = service.activeConnections.getValue("1")
    assertEquals("""{"name":"AniVPN","host":"127.0.0.1","port":"8388","password":"secret","method":"aes-256-cfb"}""",
      config.toString())
    assertEquals("on", connect("10.0.0.9"))
    // A second connect while on still replies "on", but connection "1" keeps the first host, so it
    // is not started again with the new one.
    assertEquals("127.0.0.1", service.activeConnections.getValue("1").getString("host"))
    assertNull(nextStarted())
  }

  @Test
  fun connectWithoutConsentAsksForIt() {
    launch()
    assertEquals("off", connect())
    val consent = nextStarted()
    assertEquals(1985, consent.requestCode)
    assertTrue(service.activeConnections.isEmpty())
    // Answering the consent screen with RESULT_OK starts connection "1" with the arguments of the
    // earlier connect.
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
    assertEquals("127.0.0.1", service.activeConnections.getValue("1").getString("host"))
  }

  @Test
  fun withoutBoundServiceConnectAndDisconnectOnlyPrint() {
    // The bind now fails, so connect and disconnect only print "VPN service not bound." followed
    // by START or STOP.
    shadowOf(app).declareComponentUnbindable(ComponentName(app, VpnTunnelService::class.java))
    launch()
    ShadowVpnService.setPrepareResult(null)
    assertEquals("off", connect())
    assertTrue(takePrinted().contains("VPN service not bound.\nSTART"))
    assertEquals("off", vpn("tryToDisconnectVPN"))
    assertTrue(takePrinted().contains("VPN service not bound.\nSTOP"))
    assertNull(nextStarted())
    assertTrue(service.activeConnections.isEmpty())
  }

  @Test
  fun statusFollowsConnectAndDisconnect() {
    launch()
    ShadowVpnService.setPrepareResult(null)
    assertEquals("off", vpn("tryToGetVPNConnectionStatus"))
    connect()
    assertEquals("on", vpn("tryToGetVPNConnectionStatus"))
    // Disconnect replies "off" and removes connection "1", after which status reads "off" again.
    assertEquals("off", vpn("tryToDisconnectVPN"))
    assertFalse(service.isConnectionActive("1"))
    assertEquals("off", vpn("tryToGetVPNConnectionStatus"))
  }

  @Test
  fun globalMode() {
    launch()
    assertEquals("on", vpn("tryToChangeVPNGlobalMode"))
    assertEquals("on", vpn("tryToCheckVPNGlobalMode"))
  }

  @Test
  fun paymentOpensItsPageForResult() {
    launch()
    // Each payment method replies "waiting" and opens its page as an ACTION_VIEW for result with
    // request code 1984.
    for ((method, url) in listOf("alipay" to "https://hooks.stripe.com/redirect/authenticate/YOUR_SOURCE_ID?client_secret=YOUR_CLIENT_SECRET",
                                 "card" to "https://payments.example/site/card")) {
      assertEquals("waiting", payment(method))
      val started = nextStarted()
      assertEquals(Intent.ACTION_VIEW, started.intent.action)
      assertEquals(Uri.parse(url), started.intent.data)
      assertEquals(1984, started.requestCode)
    }
  }

  @Test
  fun unknownCallsAreNotImplemented() {
    launch()
    // Unknown methods reach notImplemented, which the stub send() turns into its NotImplemented
    // marker.
    assertEquals(FlutterView.NotImplemented, vpn("tryToFly"))
    assertEquals(FlutterView.NotImplemented, payment("bitcoin"))
  }

  @Test
  fun activityResultsArePrinted() {
    launch()
    // Clears earlier output, answers the most recently started activity with the given code, then
    // expects the printed block: request code, null data, a marker line and the result line.
    fun assertResultPrinted(resultCode: Int, lines: String) {
      takePrinted()
      shadowOf(activity).receiveResult(nextStarted().intent, resultCode, null)
      assertTrue(takePrinted().contains(lines))
    }
    for ((resultCode, printedLine) in listOf(Activity.RESULT_OK to "RESULT_OK", Activity.RESULT_CANCELED to "canceled.")) {
      vpn("connectVPNPermission")
      assertResultPrinted(resultCode, "1985\nnull\nSTART_VPN_SERVICE_REQUEST_CODE#####################\n$printedLine")
      payment("card")
      assertResultPrinted(resultCode, "1984\nnull\nSTART_PAYMENT_SERVICE_REQUEST_CODE#####################\n$printedLine")
    }
    // Even a RESULT_OK to the consent screen starts no connection here, since no connect came
    // first.
    assertTrue(service.activeConnections.isEmpty())
  }

  @Test
  fun paymentReturnIsStoredForFlutter() {
    launch()
    // A deep link delivered by newIntent is saved under the "flutter." key prefix in the
    // preferences file that Flutter's shared_preferences plugin reads.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("anivpn://payment?status=paid")))
    val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
    assertEquals("anivpn://payment?status=paid", prefs.getString("flutter.PAYMENT_STATUS", null))
  }

  @Test
  fun tunnelStatusBroadcastsReachReceiver() {
    launch()
    ShadowVpnService.setPrepareResult(null)
    connect()
    // idle() delivers the service's start broadcast, which is logged as action, connection id and
    // code.
    idle()
    assertTrue(logs.contains("FINE Service broadcast: onStatusChange, 1, 0"))
    val broadcasts = LocalBroadcastManager.getInstance(app)
    // Of the three broadcasts, stop is logged, quitApplication is not logged at all, and
    // onStatusChange without a connection extra logs a warning.
    broadcasts.sendBroadcast(Intent("stop").putExtra("connectionExtra", "1").putExtra("errorCodeExtra", 0))
    broadcasts.sendBroadcast(Intent("quitApplication").putExtra("connectionExtra", "1"))
    broadcasts.sendBroadcast(Intent("onStatusChange").putExtra("errorCodeExtra", 0))
    idle()
    assertTrue(logs.contains("FINE Service broadcast: stop, 1, 0"))
    assertFalse(logs.any { it.contains("quitApplication") })
    assertTrue(logs.contains("WARNING Failed to retrieve connection status."))
  }
}
