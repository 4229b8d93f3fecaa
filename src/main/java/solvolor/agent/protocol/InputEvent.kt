package solvolor.agent.protocol

/**
 * Input event; only [type] is required, all other fields are optional.
 */
data class InputEvent(
    val type: String,
    val x: Int? = null,
    val y: Int? = null,
    val button: Int? = null,
    val delta: Int? = null,
    val key: Int? = null,
    val scan: Int? = null,
    val down: Boolean? = null,
    val width: Int? = null,
    val height: Int? = null,
)
