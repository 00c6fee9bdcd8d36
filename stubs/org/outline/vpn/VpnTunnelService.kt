// Stand-in for the tunnel library's org.outline.vpn.VpnTunnelService: it opens no tunnel; it keeps which
// connections are active, each with a copy of the config it started with, and broadcasts their status.
package org.outline.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import org.json.JSONObject

class VpnTunnelService : VpnService() {
  inner class LocalBinder : Binder() {
    fun getService(): VpnTunnelService = this@VpnTunnelService
  }

  private val connections = HashMap<String, JSONObject>()
  val activeConnections: Map<String, JSONObject> get() = connections

  override fun onBind(intent: Intent?): IBinder = LocalBinder()

  fun startConnection(connectionId: String, config: JSONObject) {
    connections[connectionId] = JSONObject(config.toString())
    broadcastStatus(connectionId, 0)
  }

  fun stopConnection(connectionId: String) {
    connections.remove(connectionId)
    broadcastStatus(connectionId, 1)
  }

  fun isConnectionActive(connectionId: String): Boolean = connections.containsKey(connectionId)

  private fun broadcastStatus(connectionId: String, status: Int) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("onStatusChange")
      .putExtra("connectionExtra", connectionId).putExtra("errorCodeExtra", 0).putExtra("payloadExtra", status))
  }
}
