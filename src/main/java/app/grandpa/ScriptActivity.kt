package app.grandpa

import events.EventBus

/** Tells the scripts on the bus that grandpa's activity [name] (e.g. "fishing") is under way. */
class ScriptActivity(name: String, source: Any? = null) : EventBus.Event(name, source)
