package cat

import movement.AnimationAction

/** Actions of the cat outside its scripts' routines. */
object CatActions {
    /** The cat shows on the house roof and walks along it. */
    class RoofWalk : AnimationAction("scene/roof_walk") {
        override fun begin() {
            script!!.actor.isVisible = true
            super.begin()
        }
    }
}
