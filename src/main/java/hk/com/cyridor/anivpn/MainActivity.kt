/*
 * Bridges a Flutter UI to the Outline VpnTunnelService. Two method channels receive calls from
 * Dart, and this activity turns them into VPN start, stop and status requests, or opens payment
 * pages in a browser. Connection details arrive through setProxyUrl and are kept in fields and one
 * shared JSONObject, which startVPNService reads later, so a connect call must set them before
 * starting. The service is bound asynchronously in onCreate; until onServiceConnected fires,
 * vpnTunnelService is null and start or stop requests are only logged. When the system must ask
 * for VPN consent, the start waits for onActivityResult, and returns from the browser arrive
 * through onNewIntent.
 */
package hk.com.cyridor.anivpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.disposables.Disposable
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.logging.Logger
import org.json.JSONObject
import org.outline.vpn.VpnTunnelService

class MainActivity: FlutterActivity() {

  /**
   * Copies the Flutter arguments into the connection fields and overwrites the single shared
   * connectionConfig that startVPNService sends to the service. A missing key becomes the text
   * "null", because toString is applied to the nullable lookup. The cipher is always fixed to
   * aes-256-cfb.
   */
  internal fun setProxyUrl(paramsFromFlutter: Map<String, String>) {
    connectionIP = paramsFromFlutter["ip"].toString()
    connectionPort = paramsFromFlutter["port"].toString()
    connectionPassword = paramsFromFlutter["password"].toString()

    connectionConfig.put("name", "AniVPN")
    connectionConfig.put("host", connectionIP)
    connectionConfig.put("port", connectionPort)
    connectionConfig.put("password", connectionPassword)
    connectionConfig.put("method", "aes-256-cfb")
  }

  private fun readProxyUrl(): String {
    return "ss://" + "aes-256-cfb:" + connectionPassword + "@" + connectionIP + ":" + connectionPort
  }

  /**
   * The string value, not the enum name, is what gets matched against broadcast intent actions.
   */
  enum class Action(val value: String) {
    START("start"),
    STOP("stop"),
    ON_STATUS_CHANGE("onStatusChange"),
    IS_RUNNING("isRunning"),
    IS_REACHABLE("isReachable"),
    INIT_ERROR_REPORTING("initializeErrorReporting"),
    REPORT_EVENTS("reportEvents"),
    QUIT("quitApplication");

    /**
     * Backticks are needed because is is a Kotlin keyword; a null action simply compares unequal.
     */
    fun `is`(action: String): Boolean {
      return this.value == action
    }

    companion object {

      private val actions = HashMap<String, Action>()

      /**
       * Reads the map filled by the init block below, which runs once when the companion is first
       * used, so every enum value is present before any lookup.
       */
      fun hasValue(value: String): Boolean {
        return actions.containsKey(value)
      }

      init {
        for (action in Action.values()) {
          Action.actions.put(action.value, action)
        }
      }
    }
  }

  /**
   * Set only by serviceConnection; it is null before binding completes and after the service
   * disconnects.
   */
  private var vpnTunnelService: VpnTunnelService? = null
  private var connectionIP: String = ""
  private var connectionPort: String = ""
  private var connectionPassword:String = ""
  private var connectionConfig: JSONObject = JSONObject()
  /**
   * This fixed id is used for every start, stop and status query, so only one tunnel is ever
   * tracked.
   */
  private var connectionID: String = "1"

  private var startRequestConfig: JSONObject? = null
  /**
   * Non-null only while a consent dialog opened by connectVPN is pending.
   */
  private var startRequestConnectionId: String? = null

  private var GL_HISTORY_LOGS: String? = null
  private var timerSubscription: Disposable? = null

  //*********outline settings***
  private val TAG = MainActivity::class.java.simpleName
  private val CONFIG_URL_KEY = "CONFIG_URL_KEY"
  /**
   * The two request codes let onActivityResult tell a VPN consent result apart from a return from
   * a payment page.
   */
  private val START_VPN_SERVICE_REQUEST_CODE = 1985
  private val START_PAYMENT_SERVICE_REQUEST_CODE = 1984
  /**
   * onNewIntent writes to this file with the "flutter." key prefix, which matches where the
   * Flutter shared_preferences plugin keeps its values.
   */
  private val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
  private val LIST_IDENTIFIER = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
  private val BIG_INTEGER_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBCaWdJbnRlZ2Vy"

  private val VPNCHANNEL = "hk.com.cyridor.anivpn/vpnmethodandroid" // # Channel names must be unique.
  private val PAYMENTCHANNEL = "hk.com.cyridor.anivpn/paymentmethodandroid"
  val STREAM = "com.yourcompany.eventchannelsample/stream"

  enum class IntentExtra(val value: String) {
    CONNECTION_ID("connectionExtra"),
    PAYLOAD("payloadExtra"),
    ERROR_CODE("errorCodeExtra");
  }

  /**
   * Integers expected in the PAYLOAD extra of a status-change broadcast; INVALID is the fallback
   * when that extra is missing.
   */
  enum class ConnectionStatus(val value: Int) {
    INVALID(-1), // Indicates that the connection status is invalid.
    CONNECTED(0),
    DISCONNECTED(1),
    RECONNECTING(2);
  }

  private val LOG = Logger.getLogger(MainActivity::class.java.simpleName)

  private val REQUEST_CODE_PREPARE_VPN = 100
  enum class ErrorCode(val value: Int) {
    NO_ERROR(0),
    UNEXPECTED(1),
    VPN_PERMISSION_NOT_GRANTED(2),
    INVALID_SERVER_CREDENTIALS(3),
    UDP_RELAY_NOT_ENABLED(4),
    SERVER_UNREACHABLE(5),
    VPN_START_FAILURE(6),
    ILLEGAL_SERVER_CONFIGURATION(7),
    SHADOWSOCKS_START_FAILURE(8)
  }

  /**
   * Same value as Activity.RESULT_OK; onActivityResult compares resultCode against it.
   */
  private val RESULT_OK = -1

  // Actions that can be performed on a specific connection instance.
  private val CONNECTION_INSTANCE_ACTIONS = HashSet<String>(
    Arrays.asList(
      Action.START.value,
      Action.STOP.value,
      Action.IS_RUNNING.value,
      Action.ON_STATUS_CHANGE.value,
      Action.IS_REACHABLE.value));

  /**
   * Binding completes asynchronously after bindService in onCreate, so Flutter calls made before
   * onServiceConnected see a null service.
   */
  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, binder: IBinder) {
      vpnTunnelService = (binder as VpnTunnelService.LocalBinder).getService()
    }

    override fun onServiceDisconnected(className: ComponentName) {
      vpnTunnelService = null
    }
  }

  /**
   * Receives the local broadcasts registered in onCreate. It only logs them, and warns when an
   * error-free status change carries no status, so Flutter must poll getVPNConnectionStatus.
   */
  private inner class VpnTunnelBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val action = intent.getAction()
      // Indicates which connection was affected.
      val connectionId = intent.getStringExtra(IntentExtra.CONNECTION_ID.value)
      // If an error occurred, indicates the error code.
      val errorCode = intent.getIntExtra(IntentExtra.ERROR_CODE.value, ErrorCode.UNEXPECTED.value)

      // A broadcast without an error extra is read as UNEXPECTED, so it never reaches the status
      // check below.
      LOG.fine(String.format("Service broadcast: %s, %s, %d", action, connectionId, errorCode))

      // Only status changes reported without an error are handled.
      if (errorCode == ErrorCode.NO_ERROR.value) {
        if (Action.ON_STATUS_CHANGE.`is`(action)) {
          val status = intent.getIntExtra(IntentExtra.PAYLOAD.value, ConnectionStatus.INVALID.value)
          if (status == ConnectionStatus.INVALID.value) {
            LOG.warning("Failed to retrieve connection status.");
            return
          }
        }
      }
    }
  }

  private val vpnTunnelBroadcastReceiver = VpnTunnelBroadcastReceiver()

  /**
   * Asks whether VPN consent is still needed. If it is, the dialog is launched and "denied" is
   * returned at once, before the user answers. Because startRequestConnectionId stays null here, a
   * later approval does not start a tunnel.
   */
  private fun connectVPNPermission(): String {
    System.out.println("connectVPNPermission")
    val intent = VpnService.prepare(this)
    System.out.println(intent)
    var connectionStatus = "denied"
    if (intent != null) {
      startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE)
    } else {
      connectionStatus = "granted"
    }
    return connectionStatus
  }

  /**
   * Starts a tunnel only when no service is bound or the connection is not active. With consent
   * already given it starts at once; otherwise it records the pending request so onActivityResult
   * can start it. The status is read straight away, so it is "off" while a start is still pending.
   */
  private fun connectVPN(paramsFromFlutter: Map<String, String>): String {
    println("connectVPN")
    println(vpnTunnelService)
    println(vpnTunnelService?.isConnectionActive(connectionID))
    if (vpnTunnelService == null || vpnTunnelService?.isConnectionActive(connectionID) != true) {
      // Returns an intent asking the user for VPN permission, or null if it was already granted.
      val intent = VpnService.prepare(this)
      println("======= connectVPN intent =======")
      println(intent)
      if (intent == null) {
        startVPNService();
      } else {
        startRequestConnectionId = connectionID
        startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
      }
    }
    return getVPNConnectionStatus()
  }

  /**
   * Only logs; the request is dropped, not queued.
   */
  private fun onVpnTunnelServiceNotBound(action: Action, connectionId: String?) {
    println("VPN service not bound.");
    println(action);
    println(connectionId);
  }

  /**
   * Returns "off" whether or not a bound service received the stop.
   */
  private fun disconnectVPN(): String {
    println("disconnectVPN")

    val connectionId = connectionID;

    LOG.info("Stopping VPN connection.");
    if (vpnTunnelService == null) {
      onVpnTunnelServiceNotBound(Action.STOP, connectionId);
    } else {
      vpnTunnelService?.stopConnection(connectionId);
    }

    return "off"
  }

  /**
   * Reports "on" only when a bound service says the fixed connection is active; an unbound service
   * counts as "off".
   */
  private fun getVPNConnectionStatus(): String {
    println("getVPNConnectionStatus")
    var connectionStatus = "off"

    if (vpnTunnelService?.isConnectionActive(connectionID) == true) {
      connectionStatus = "on"
    }

    return connectionStatus
  }

  /**
   * Both global-mode calls always answer "on" and change nothing.
   */
  private fun changeVPNGlobalMode(): String {
    println("toggleGlobalMode")
    return "on"
  }

  private fun checkVPNGlobalMode(): String {
    println("checkVPNGlobalMode")
    return "on"
  }

  /**
   * Sends the current connectionConfig, so setProxyUrl must have run first; with no bound service
   * this only logs.
   */
  private fun startVPNService() {
    var ProxyUrl = readProxyUrl()

    println("Starting！！！！！！！！！！！！")

    println("starting...")
    val connectionId = connectionID; // Only one connection supported at this time.
    if (vpnTunnelService == null) {
      println("vpnTunnelService == null")
      onVpnTunnelServiceNotBound(Action.START, connectionId);
    } else {
      println("vpnTunnelService.startConnection(startRequestConnectionId, startRequestConfig) -------")
      println(connectionConfig.optString("host") + ":" + connectionConfig.optString("port"))

      vpnTunnelService?.startConnection(connectionId, connectionConfig)

      println("ProxyUrl is " + ProxyUrl.substringAfter('@'))
    }
  }

  /**
   * Both payment helpers open a fixed URL in whatever app handles ACTION_VIEW, using the payment
   * request code so that onActivityResult can log the return.
   */
  protected fun invokeAlipayWeb() {
    var PaymentUrl = "https://hooks.stripe.com/redirect/authenticate/YOUR_SOURCE_ID?client_secret=YOUR_CLIENT_SECRET"
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(PaymentUrl)
    startActivityForResult(intent, START_PAYMENT_SERVICE_REQUEST_CODE)
  }

  protected fun invokeAniVPNPaymentWeb() {
    var PaymentUrl = "https://payments.example/site/card"
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(PaymentUrl)
    startActivityForResult(intent, START_PAYMENT_SERVICE_REQUEST_CODE)
  }

  /**
   * onDestroy undoes the receiver registration and service binding done here.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    GeneratedPluginRegistrant.registerWith(this)

    val context = getBaseContext()

    // Register to receive actions originating from the Outline library.
    val broadcastFilter = IntentFilter()
    broadcastFilter.addAction(Action.START.value)
    broadcastFilter.addAction(Action.STOP.value)
    broadcastFilter.addAction(Action.ON_STATUS_CHANGE.value)
    // Registered with LocalBroadcastManager, so only broadcasts sent through that manager in this
    // process arrive.
    LocalBroadcastManager.getInstance(context).registerReceiver(vpnTunnelBroadcastReceiver, broadcastFilter)

    // Bind to the VPN tunnel service.
    context.bindService(Intent(context, VpnTunnelService::class.java),
                        serviceConnection,
                        Context.BIND_AUTO_CREATE)

    // Every handled branch answers with a string; an unknown method name gets notImplemented.
    MethodChannel(flutterView, VPNCHANNEL).setMethodCallHandler { call, result->

      if(call.method == "tryToConnectVPN"){
        // The cast is unchecked, so the value types in the Dart map are not verified here.
        val paramsFromFlutter = call.arguments as Map<String, String>

        println("paramsFromFlutter")
        println(paramsFromFlutter.keys)

        this.setProxyUrl(paramsFromFlutter)

        result.success(connectVPN(paramsFromFlutter));
        return@setMethodCallHandler
      } else if(call.method == "tryToDisconnectVPN") {
        result.success(disconnectVPN());
        return@setMethodCallHandler
      } else if(call.method == "tryToGetVPNConnectionStatus") {
        result.success(getVPNConnectionStatus());
        return@setMethodCallHandler
      } else if(call.method == "tryToChangeVPNGlobalMode") {
        result.success(changeVPNGlobalMode());
        return@setMethodCallHandler
      } else if(call.method == "tryToCheckVPNGlobalMode") {
        result.success(checkVPNGlobalMode());
        return@setMethodCallHandler
      } else if(call.method == "connectVPNPermission") {
        result.success(connectVPNPermission());
        return@setMethodCallHandler
      } else {
        result.notImplemented()
      }
    }

    // Payment calls answer "waiting" at once; the outcome comes back later through onNewIntent.
    MethodChannel(flutterView, PAYMENTCHANNEL).setMethodCallHandler { call, result->
      if(call.method == "alipay") {
        println("abc")
        invokeAlipayWeb()
        result.success("waiting")
      } else if(call.method == "card") {
        println("card")
        invokeAniVPNPaymentWeb()
        result.success("waiting")
      } else {
        result.notImplemented()
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    println("~~~~~~~~~onActivityResult~~~~~~~")
    println(requestCode.toString())
    println(intent)
    if (requestCode == START_VPN_SERVICE_REQUEST_CODE) {
      println("START_VPN_SERVICE_REQUEST_CODE#####################")
      if (resultCode == RESULT_OK) {
        println("RESULT_OK%%%%%%%%%%%%%%%%%%%%")
        // Starts only a request recorded by connectVPN; a grant that follows connectVPNPermission
        // does nothing further.
        if (startRequestConnectionId != null) startVPNService()
      } else {
        println("canceled.")
      }
      // Cleared whether the user approved or cancelled, so a stale request cannot start a tunnel
      // later.
      startRequestConnectionId = null

    } else if (requestCode == START_PAYMENT_SERVICE_REQUEST_CODE) {
      println("START_PAYMENT_SERVICE_REQUEST_CODE#####################")
      if (resultCode == RESULT_OK) {
        println("RESULT_OK%%%%%%%%%%%%%%%%%%%%")
      } else {
        println("canceled.")
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent)
    }
  }

  override fun onResume() {
    // App comes into focus
    println("*****************onResume*********************")

    super.onResume();
  }

  override fun onRestart() {
    // App comes into focus
    println("*****************onRestart*********************")
    super.onRestart();
  }

  override fun onDestroy() {
    super.onDestroy()
    // Balances the bindService and registerReceiver calls made in onCreate.
    unbindService(serviceConnection);
    LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(vpnTunnelBroadcastReceiver)
  }

  /**
   * Receives the intent that brings this activity back, such as a return link from a payment page.
   */
  override fun onNewIntent(intent: Intent?) {
    println("onNewIntent")
    super.onNewIntent(intent)
    // handle the new Intent
    var action = intent?.action

    var prefs: SharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    var editor = prefs.edit();

    println(action)
    println(intent?.data)

    // The link is stored as text; an intent without data stores the string "null".
    editor.putString("flutter.PAYMENT_STATUS", intent?.data.toString()).apply()
    editor.putString("flutter.ABCDE", "flutter.ABCDE").apply()
    // commit writes synchronously after the two asynchronous apply calls.
    editor.commit()

    // Neither branch does anything further with the intent.
    if (Intent.ACTION_SEARCH == action) {
    } else if (Intent.ACTION_VIEW == action) {
      if (intent != null) {
        var data = intent.data
      }
    }
  }
}
