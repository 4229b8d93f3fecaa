// Stand-in for the signalling relay, a server that can't be had here. It listens on loopback and
// knows the agents' sessions given to it (code, password, host name), as if those agents had
// registered; it answers relay_ping and join, and nothing else.
// Start: mvn -B -q compile exec:java -Dexec.mainClass=relay.RelayStubKt -Dexec.args="8765 123456:secret:Office-PC"
package relay

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayStub(port: Int, private val agents: List<Agent>) :
    WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {

    data class Agent(val code: String, val password: String, val hostName: String)

    /** Counted down once the server listens. */
    val started = CountDownLatch(1)

    init {
        isReuseAddr = true
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = try { JsonParser.parseString(message).asJsonObject } catch (e: Exception) { return }
        val reply = JsonObject()
        when (msg.get("type")?.asString) {
            "relay_ping" -> reply.addProperty("type", "relay_pong")
            "join" -> {
                val session = msg.get("session")?.asString
                val agent = agents.find { it.code == session }
                reply.addProperty("session", session)
                when {
                    agent == null -> {
                        reply.addProperty("type", "error")
                        reply.addProperty("error", "session $session not found")
                    }
                    agent.password != msg.get("password")?.asString -> reply.addProperty("type", "join_rejected")
                    else -> {
                        reply.addProperty("type", "joined")
                        reply.addProperty("host_name", agent.hostName)
                    }
                }
            }
            else -> return
        }
        conn.send(reply.toString())
    }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
}

/** Arguments: the port, then one code:password:host-name per agent session. */
fun main(args: Array<String>) {
    val agents = args.drop(1).map { it.split(":", limit = 3).let { (c, p, h) -> RelayStub.Agent(c, p, h) } }
    val relay = RelayStub(args.firstOrNull()?.toInt() ?: 8765, agents)
    relay.start()
    relay.started.await()
    println("Relay stand-in on ws://localhost:${relay.port} with ${agents.size} session(s)")
}
