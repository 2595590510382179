// Stand-in for the engine's scene sprite: an image [name] with a width, layer and alpha.
package display

class Sprite(val name: String) {
    var width = 0f
        private set
    var layer = 0
        private set
    var alpha = 1f

    fun setWidth(value: Float) {
        width = value
    }

    fun setLayer(value: Int) {
        layer = value
    }

    override fun toString(): String = "sprite $name width $width layer $layer alpha $alpha"
}
