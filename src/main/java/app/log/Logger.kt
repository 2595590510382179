package app.log

import rs.core.severe

/** Crash-report keys and error reports. The keys are kept and printed with each report. */
object Logger {
    private val keys = LinkedHashMap<String, String?>()

    @JvmStatic
    fun setCustomKey(key: String, value: Any?) {
        keys[key] = value?.toString()
    }

    @JvmStatic
    fun report(t: Throwable) {
        severe("$t ${keys.entries.joinToString(", ") { "${it.key}=${it.value}" }}")
    }
}
