package app.region

import yo.lib.mp.gl.landscape.context.LandscapeContext
import java.util.WeakHashMap

/** The culture a landscape is shown in; the WEST one dresses the people in its own skins. */
class Culture(private val type: Type) {
    enum class Type {
        EAST,
        WEST
    }

    fun getType(): Type = type

    companion object {
        private val cultures = WeakHashMap<LandscapeContext, Culture>()

        /** The host sets the culture of the landscape it shows; unset = EAST. */
        fun set(context: LandscapeContext, type: Type) {
            cultures[context] = Culture(type)
        }

        fun of(context: LandscapeContext): Culture = cultures[context] ?: Culture(Type.EAST)
    }
}

fun LandscapeContext.getCulture(): Culture = Culture.of(this)
