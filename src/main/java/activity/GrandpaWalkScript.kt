package activity

import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.village.DogActor
import geom.Vector2
import movement.IdleScript
import movement.MoveBehavior
import script.Action
import util.ItemUtil
import village.Person

/**
 * Grandpa takes the dog for a walk: he goes to the dog (startPoint, beside it), whistles for it,
 * walks on along its way and comes back home.
 */
class GrandpaWalkScript(grandpa: GrandpaActor, private val dog: DogActor) : GrandpaBaseScene("grandpa_dog_walk") {
    /** Where the walk starts: beside the dog, on its side of the way. */
    lateinit var startPoint: Person
        private set

    fun prepare() {
        startPoint = ApproachScript()
    }

    override fun onStart() {
        addPlayAnimation("dog/whistle")
        val way = ItemUtil.sign(dog.direction) * WALK_DISTANCE
        enqueueCommand(MoveBehavior(Vector2(grandpa.worldX + way, grandpa.worldZ)))
        enqueueCommand(MoveBehavior(2))
        enqueueCommand(IdleScript())
        enqueueCommand(grandpa.createBehavior())
        onScriptFinished()
    }

    /** Grandpa's way to the start of the walk: the place beside the dog that hands out the walk. */
    inner class ApproachScript : Person(dog.worldX - ItemUtil.sign(dog.direction) * START_DISTANCE, dog.levelId) {
        override fun createScript(): Action = this@GrandpaWalkScript
    }

    companion object {
        private const val START_DISTANCE = 60f
        private const val WALK_DISTANCE = 300f
    }
}
