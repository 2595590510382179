// Stand-in for the engine's event listener interface.
package rs.core.event

fun interface EventListener {
    fun onEvent(value: Any?)
}
