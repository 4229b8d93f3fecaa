/*
 * Lists the lowercase snake_case names of input event kinds as compile-time String constants, so
 * callers compare plain strings, not enum values.
 */
package solvolor.agent.protocol

/**
 * Input event type names.
 */
object InputType {
    const val MOUSE_MOVE = "mouse_move"
    const val MOUSE_DOWN = "mouse_down"
    const val MOUSE_UP = "mouse_up"
    const val MOUSE_DBLCLICK = "mouse_dblclick"
    const val MOUSE_WHEEL = "mouse_wheel"
    const val KEY_DOWN = "key_down"
    const val KEY_UP = "key_up"
    const val SCREEN_SIZE = "screen_size"
    const val CLIPBOARD = "clipboard"
}
