package events

import time.Clock

/**
 * Events by type between the scripts of a landscape. [send] reaches the listeners subscribed to the
 * event's type at that moment, in the order they subscribed. A global event, and one put on with
 * [add], is also held: it reaches each later subscriber of its type at once, until [remove] drops
 * it or, for [add], until its time has passed on the clock.
 */
class EventBus {
    open class Event(val type: String, val source: Any?, val code: Int = 0, val isGlobal: Boolean = false) {
        /** A request's flags as its code. */
        constructor(type: String, source: Any?, flags: UInt) : this(type, source, flags.toInt())

        /** A global (sticky) event, under the name some scenes give it. */
        constructor(type: String, source: Any?, sticky: Boolean) : this(type, source, isGlobal = sticky)

        /** The same as [type]. */
        val name: String get() = type
    }

    fun interface EventListener {
        fun onEvent(e: Any?)
    }

    /** A listener written with the type of event it takes; it hears events as any EventListener. */
    interface Listener<T> : EventListener

    private class Held(val event: Event, val expiresAt: Long)

    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val held = mutableListOf<Held>()

    fun subscribe(type: String, listener: EventListener) {
        listeners.getOrPut(type) { mutableListOf() }.add(listener)
        for (h in live().filter { it.event.type == type }) {
            if (isSubscribed(type, listener)) listener.onEvent(h.event)
        }
    }

    /** Drops [listener] from every type. */
    fun unsubscribe(listener: EventListener) {
        listeners.values.forEach { list -> list.removeAll { it === listener } }
    }

    /** The same as unsubscribe(listener). */
    fun unsubscribeAll(listener: EventListener) = unsubscribe(listener)

    fun unsubscribe(type: String, listener: EventListener) {
        listeners[type]?.removeAll { it === listener }
    }

    /** The same as [send]. */
    fun dispatch(e: Event) = send(e)

    fun send(e: Event) {
        if (e.isGlobal) held.add(Held(e, Long.MAX_VALUE))
        deliver(e)
    }

    /** Sends [e] and holds it for [ttlMs]. */
    fun add(e: Event, ttlMs: Long) {
        held.add(Held(e, Clock.now() + ttlMs))
        deliver(e)
    }

    /** Drops the held events of [type]. */
    fun remove(type: String) {
        held.removeAll { it.event.type == type }
    }

    /** True while an event of [type] is held. */
    fun hasListeners(type: String): Boolean = live().any { it.event.type == type }

    /**
     * A state is held on the bus as the global event of its name: it runs from that event until
     * setState(name) ends it, dropping the event.
     */
    fun setState(name: String) = remove(name)

    /** True while state [name] runs. */
    fun isState(name: String): Boolean = hasListeners(name)

    // The same as setState and isState, under the names some scenes use.
    fun enter(name: String) = setState(name)

    fun isRunning(name: String): Boolean = isState(name)

    // The spellings some scripts use for subscribe, unsubscribe and send.
    fun register(type: String, listener: EventListener) = subscribe(type, listener)

    fun unregister(listener: EventListener) = unsubscribe(listener)

    fun listen(type: String, listener: EventListener) = subscribe(type, listener)

    fun removeListener(listener: EventListener) = unsubscribe(listener)

    fun post(e: Event) = send(e)

    fun dispatchEvent(e: Event) = send(e)

    /** The same as remove(type). */
    fun removeAll(type: String) = remove(type)

    /** The same as unsubscribe(listener). */
    operator fun minusAssign(listener: EventListener) = unsubscribe(listener)

    /** Drops every listener. */
    fun detach() {
        listeners.clear()
    }

    /** Drops every held event. */
    fun clear() {
        held.clear()
    }

    private fun deliver(e: Event) {
        val type = e.type
        for (listener in listeners[type]?.toList() ?: return) {
            // A listener unsubscribed by an earlier one during this dispatch is skipped.
            if (isSubscribed(type, listener)) listener.onEvent(e)
        }
    }

    private fun isSubscribed(type: String, listener: EventListener): Boolean =
        listeners[type]?.any { it === listener } == true

    private fun live(): List<Held> {
        val now = Clock.now()
        held.removeAll { it.expiresAt <= now }
        return held.toList()
    }
}
