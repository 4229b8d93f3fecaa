package solvolor.agent.protocol

import com.google.gson.annotations.SerializedName

/**
 * Signaling message structure.
 * Uses Gson serialization with snake_case via @SerializedName.
 */
data class SignalMessage(
    val type: String,
    val session: String? = null,
    val password: String? = null,
    @SerializedName("agent_id") val agentId: String? = null,
    val sdp: String? = null,
    val candidate: String? = null,
    val target: String? = null,
    val error: String? = null,
    @SerializedName("request_id") val requestId: String? = null,
    val version: String? = null,
    @SerializedName("turn_urls") val turnUrls: List<String>? = null,
    @SerializedName("turn_username") val turnUsername: String? = null,
    @SerializedName("turn_password") val turnPassword: String? = null,
    @SerializedName("licence_hint") val licenceHint: String? = null,
    @SerializedName("host_name") val hostName: String? = null,
    @SerializedName("agent_name") val agentName: String? = null,
    @SerializedName("agent_session") val agentSession: String? = null,
)
