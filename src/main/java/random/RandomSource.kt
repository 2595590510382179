package random

import kotlin.random.Random

/** The random generator the scripts share. */
object RandomSource {
    @JvmField
    val DefaultRandom: Random = Random.Default
}
