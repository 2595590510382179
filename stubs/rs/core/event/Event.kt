// Stand-in for the engine's events: a typed event and one that carries a change delta.
package rs.core.event

open class Event(val type: String = "")

open class DeltaEvent(type: String, val delta: Any?) : Event(type)
