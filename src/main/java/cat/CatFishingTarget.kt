package cat

import geom.Vector2
import village.ScriptSpineActor

/** The place by the fisher that [keeper] keeps for its cat. */
class CatFishingTarget(private val keeper: CatKeeper) {
    /** The kept place; while none is kept, where [script]'s actor stands now. */
    fun getPosition(script: ScriptSpineActor): Vector2 = keeper.keptPosition ?: script.worldPosition
}
