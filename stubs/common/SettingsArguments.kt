// Stand-in for the engine's settings-screen arguments: a plain map of named values.
package common

open class SettingsArguments(private val values: Map<String, Any?> = emptyMap()) {
    open fun toMap(): Map<String, Any?> = values
}
