/*
 * Records a session code with optional password and name, stamped at creation.
 */
package solvolor.agent.ui.connect

data class SessionEntry(
    val code: String,
    val password: String = "",
    val name: String = "",
    val timestamp: Long = System.currentTimeMillis(),
)
