// Stand-in for the engine's decor clock: a clock face [name] of [width].
package decor

class Clock(val name: String, val width: Float) {
    override fun toString(): String = "clock $name width $width"
}
