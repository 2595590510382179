package config

import village.Human

/** The display scale of each of the village people. */
object PersonScales {
    val scales: Map<Human, Number> = mapOf(
        Human.GRANDPA to 30f / 38.4f,
        Human.GRANDMA to 30f / 38.4f,
    )
}
