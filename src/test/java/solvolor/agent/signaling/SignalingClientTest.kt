/*
 * Runs SignalingClient against a local relay that serves one agent session. The callbacks put
 * state changes and incoming messages into blocking queues, and the tests poll those queues with
 * timeouts. Each test connects first, expecting CONNECTING then CONNECTED. It then checks the
 * replies to JOIN, the heartbeat, and what happens on disconnect.
 */
package solvolor.agent.signaling

import android.os.Looper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.RelayStub
import solvolor.agent.protocol.MsgType
import solvolor.agent.protocol.SignalMessage
import solvolor.agent.signaling.SignalingClient.State

@RunWith(RobolectricTestRunner::class)
class SignalingClientTest {

    private val relay = RelayStub(0, listOf(RelayStub.Agent("123456", "secret", "Office-PC")))
    private val states = LinkedBlockingQueue<State>()
    private val messages = LinkedBlockingQueue<SignalMessage>()
    private lateinit var client: SignalingClient

    @Before
    fun startRelay() {
        relay.start()
        relay.started.await(5, SECONDS)
        // The URL is built from relay.port only after started has been awaited.
        client = SignalingClient("ws://localhost:${relay.port}", { messages.add(it) }, { states.add(it) })
    }

    @After
    fun stopRelay() {
        client.disconnect()
        relay.stop(1000)
    }

    private fun connect() {
        client.connect()
        assertEquals(State.CONNECTING, states.poll(5, SECONDS))
        assertEquals(State.CONNECTED, states.poll(5, SECONDS))
    }

    /**
     * Returns the next message received. If none arrives within 5 s, the !! throws and the test
     * fails.
     */
    private fun join(password: String, code: String = "123456"): SignalMessage {
        client.send(SignalMessage(MsgType.JOIN, session = code, password = password))
        return messages.poll(5, SECONDS)!!
    }

    @Test
    fun joinWithTheRightPasswordGetsJoinedWithTheHostName() {
        connect()
        val reply = join("secret")
        assertEquals(MsgType.JOINED to "Office-PC", reply.type to reply.hostName)
    }

    @Test
    fun wrongPasswordIsRejectedAndUnknownCodeGetsAnError() {
        connect()
        assertEquals(MsgType.JOIN_REJECTED, join("wrong").type)
        // A code the relay does not know gets ERROR, and its error text names that code.
        val error = join("secret", code = "999")
        assertEquals(MsgType.ERROR, error.type)
        assertEquals("session 999 not found", error.error)
    }

    @Test
    fun heartbeatEveryFifteenSecondsBringsAPong() {
        connect()
        // The heartbeat is timed on the main looper, whose clock this shadow advances by hand.
        val looper = shadowOf(Looper.getMainLooper())
        // onOpen posts the heartbeat just after it reports CONNECTED.
        repeat(500) { if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10) }
        // At 14 s no ping has gone out, so no reply may arrive in the 300 ms window. One more
        // second reaches 15 s, and the relay's answer is RELAY_PONG.
        looper.idleFor(Duration.ofSeconds(14))
        assertNull(messages.poll(300, MILLISECONDS))
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(MsgType.RELAY_PONG, messages.poll(5, SECONDS)?.type)
    }

    @Test
    fun messageBeforeConnectingIsDroppedAndDisconnectEndsDisconnected() {
        // Sent before connect, so it never reaches the relay and no reply is queued.
        client.send(SignalMessage(MsgType.RELAY_PING))
        connect()
        assertNull(messages.poll(300, MILLISECONDS))
        client.disconnect()
        assertEquals(State.DISCONNECTED, states.poll(5, SECONDS))
        // The client reports itself as not connected once DISCONNECTED has been delivered.
        assertEquals(false, client.isConnected())
    }
}
