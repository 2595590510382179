package app.grandpa

import events.EventBus

/**
 * Tells the scripts on the bus that grandpa's activity [name] (e.g. "fishing") is under way: a
 * global event, held as the bus's state [name] until `setState(name)` ends it.
 */
class ScriptActivity(name: String, source: Any? = null) : EventBus.Event(name, source, isGlobal = true)
