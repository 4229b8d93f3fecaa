/*
 * Exchanges JSON-encoded SignalMessage objects with a signaling server over a Java-WebSocket
 * client, reporting decoded messages through onMessage and lifecycle changes through
 * onConnectionChange. connect() discards any previous socket, reports CONNECTING and opens a new
 * inner WsClient, whose callbacks route back into this class. Once the socket opens, a main-looper
 * handler sends a RELAY_PING every 15 seconds for as long as it stays open. disconnect() cancels
 * the heartbeat, closes the socket normally and reports DISCONNECTED.
 */
package solvolor.agent.signaling

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import java.net.URI
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake
import solvolor.agent.protocol.MsgType
import solvolor.agent.protocol.SignalMessage

class SignalingClient(
    private val url: String,
    private val onMessage: (SignalMessage) -> Unit,
    private val onConnectionChange: (State) -> Unit,
) {
    companion object {
        private const val TAG = "SignalingClient"
    }

    enum class State {
        DISCONNECTED, CONNECTING, CONNECTED, FAILED
    }

    /**
     * The current socket; onClose compares against it by identity, so a replaced socket's
     * callbacks can tell they are stale.
     */
    private var wsClient: WsClient? = null
    private val gson = Gson()
    private var state = State.DISCONNECTED
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // Reschedules itself only while the socket is open, so the loop ends on its own after
            // a close until onOpen starts it again.
            if (wsClient?.isOpen == true) {
                send(SignalMessage(MsgType.RELAY_PING))
                heartbeatHandler.postDelayed(this, 15000)
            }
        }
    }

    /**
     * Reports every call, even repeats of the same state; WsClient callbacks call this too, so the
     * listener can run on the WebSocket's own thread.
     */
    private fun setState(s: State) {
        state = s
        onConnectionChange(s)
    }

    fun connect() {
        // Tearing down an old socket first means the listener sees DISCONNECTED before CONNECTING.
        if (wsClient != null) {
            disconnect()
        }
        setState(State.CONNECTING)

        val client = WsClient(URI(url), this)
        client.setConnectionLostTimeout(0) // disable the library's lost-connection check
        wsClient = client
        // Returns at once; the outcome arrives later through onOpen, onError or onClose.
        client.connect()
    }

    fun disconnect() {
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        try {
            // Close failures are swallowed so the reference and state below are still reset.
            wsClient?.close(CloseFrame.NORMAL, "bye")
        } catch (_: Exception) {}
        // Cleared before the old socket's onClose arrives, so that callback fails the identity
        // check and DISCONNECTED is reported only here.
        wsClient = null
        setState(State.DISCONNECTED)
    }

    /**
     * Drops the message silently when there is no open socket; send errors are logged, not thrown.
     */
    fun send(message: SignalMessage) {
        val client = wsClient ?: return
        if (!client.isOpen) return
        try {
            client.send(gson.toJson(message))
        } catch (e: Exception) {
            Log.e(TAG, "Send failed", e)
        }
    }

    fun isConnected(): Boolean = wsClient?.isOpen == true

    /**
     * Malformed JSON, or a literal null payload that makes fromJson return null and trips !!, is
     * logged with the raw text and dropped.
     */
    private fun handleMessage(json: String) {
        try {
            val msg = gson.fromJson(json, SignalMessage::class.java)
            onMessage(msg!!)
        } catch (e: Exception) {
            Log.e(TAG, "Parse error: $json", e)
        }
    }

    private fun startHeartbeat() {
        // Always remove any existing runnable first to prevent duplicates
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        // The first ping goes out 15 seconds after the socket opens, not at once.
        heartbeatHandler.postDelayed(heartbeatRunnable, 15000)
    }

    private class WsClient(
        uri: URI,
        private val parent: SignalingClient,
    ) : WebSocketClient(uri) {

        override fun onOpen(handshake: ServerHandshake?) {
            Log.d(TAG, "WebSocket connected")
            parent.setState(State.CONNECTED)
            parent.startHeartbeat()
        }

        override fun onMessage(message: String?) {
            message?.let { parent.handleMessage(it) }
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Log.d(TAG, "WebSocket closed: code=$code reason=$reason remote=$remote")
            // A replaced socket's late close leaves the current connection's state alone.
            if (parent.wsClient === this) parent.setState(State.DISCONNECTED)
        }

        override fun onError(ex: Exception?) {
            Log.e(TAG, "WebSocket error", ex)
            parent.setState(State.FAILED)
        }
    }
}
