// Stand-in for the engine's UI theme: named numbers and a font manager.
package theme

import text.FontStyle

class Theme {
    private val values = mutableMapOf<String, Number>()
    val fontManager = FontManager()

    fun set(name: String, value: Number) {
        values[name] = value
    }

    fun getInt(name: String): Int = values[name]?.toInt() ?: 0

    fun getFloat(name: String): Float = values[name]?.toFloat() ?: 0f
}

class FontManager {
    var defaultFont = FontStyle()
}
