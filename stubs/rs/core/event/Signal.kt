// Stand-in for the engine's signal: listeners added as functions or EventListeners are called
// in order on dispatch; a listener may remove itself or others while the signal dispatches.
package rs.core.event

open class Signal(val isAsync: Boolean = false) {
    private val listeners = mutableListOf<Any>()

    fun add(listener: EventListener) {
        listeners.add(listener)
    }

    fun <T> add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: EventListener) {
        listeners.remove(listener)
    }

    fun <T> remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun removeAll() = listeners.clear()

    fun has(listener: Any): Boolean = listeners.contains(listener)

    val size: Int get() = listeners.size

    @Suppress("UNCHECKED_CAST")
    open fun dispatch(value: Any? = null) {
        for (listener in listeners.toList()) {
            if (!listeners.contains(listener)) continue
            if (listener is EventListener) listener.onEvent(value)
            else (listener as (Any?) -> Unit)(value)
        }
    }
}
