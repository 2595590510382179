// Stand-in for the engine's text field factory.
package text

object TextFieldFactory {
    fun create(font: FontStyle): TextField = TextField(font)
}
