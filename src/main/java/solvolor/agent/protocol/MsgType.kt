/*
 * Holds the string values for signaling message types as compile-time constants; because they are
 * plain strings rather than an enum, any unlisted type text still compiles.
 */
package solvolor.agent.protocol

/**
 * Signaling protocol message types.
 */
object MsgType {
    const val REGISTER = "register"
    const val REGISTERED = "registered"
    const val OFFER = "offer"
    const val ANSWER = "answer"
    const val ICE = "ice"
    const val ERROR = "error"
    const val LEAVE = "leave"
    const val AGENT_JOINED = "agent_joined"
    const val AGENT_LEFT = "agent_left"
    const val JOIN_PENDING = "join_pending"
    const val JOIN_APPROVED = "join_approved"
    const val JOIN_REJECTED = "join_rejected"
    const val JOIN_REQUEST = "join_request"
    /**
     * All values are lowercase snake_case, like the serialized field names in SignalMessage.
     */
    const val RELAY_PING = "relay_ping"
    const val RELAY_PONG = "relay_pong"
    const val JOIN = "join"
    const val JOINED = "joined"
    const val UNREGISTER = "unregister"
    const val ICE_RESTART = "ice_restart"
}
