package stork

import village.ScriptSpineActor

/** The stork's chick sits in the nest of [storks] and begs whenever the stork stands on it. */
class ChickScript(private val storks: StorkController) : ScriptSpineActor("stork_chick") {
    override fun onLoad() {
        if (!actor.isHidden) actor.activate()
    }

    override fun onStart() {
        val nest = storks.nest
        actor.worldX = nest.worldX
        actor.worldY = nest.worldY
        actor.worldZ = nest.worldZ
    }

    override fun onUpdate() {
        addPlayAnimation(if (storks.isStorkOnNest()) "beg" else "idle")
    }
}
