/*
 * Grandpa chases the pig across the screen. onEnter activates grandpa and loads the pig, which
 * starts its run loop once loaded. onStart puts grandpa at one side of the view and queues a move
 * to the first or last slot id of the arena. After that, onTick runs every frame: it plays squeals
 * at random intervals and keeps the pig 200 units from grandpa along x, on the side set by his
 * direction. When the queue is done the script stops, and onExit unloads the pig.
 */
package app.grandpa

import script.Action
import app.actor.SpineActor
import geom.Vector2
import util.ItemUtil
import movement.StopScript as FinishAction
import movement.AnimationAction
import movement.MoveBehavior
import village.ScriptSpineActor
import village.VillageArena
import kotlin.random.Random

class PigPursuitScene : GrandpaBaseScene("grandpa_pig_pursuit") {
    /**
     * Lazy, so the choice between priorityIds and fallbackIds is made on the first getTargets call
     * and then kept for the rest of the scene.
     */
    private val piggyTargets: List<Int> by lazy { computeTargets() }
    /**
     * Fixed seed 2, so each scene instance draws the same run of squeal numbers.
     */
    private val squealRandom: Random = Random(2)
    /**
     * Starts at 0, so the first tick after elapsedSeconds passes zero already squeals.
     */
    private var nextSquealTime = 0f
    private val offset = Vector2()

    private fun getTargets(): List<Int> {
        return this.piggyTargets
    }

    private fun runPig(it: SpineActor) {
        pigActor.spine.setAnimation(0, "run", true)
    }

    private fun computeTargets(): List<Int> {
        val useA: Boolean = random.nextBoolean()
        val arena = village
        if (useA) {
            return arena.getSlotsA()
        }
        return arena.getSlotsB()
    }

    override fun onActionsDone() {
        addAction(FinishAction())
    }

    /**
     * Does not call super.onEnter, so only grandpa's spawn is kept from it and the pig is loaded
     * here; it starts running once loaded.
     */
    override fun onEnter() {
        if (!grandpa.isHidden) grandpa.activate()
        pigActor.loadAsync({ runPig(it) })
    }

    override fun onExit() {
        pigActor.unload()
    }

    override fun onStart() {
        val arr = offset.toArray()
        arr[1] = -30f
        stopActor()
        addAction(AnimationAction("run"))
        grandpa.setRunSpeed(10f)
        // nextInt(2) gives 0 or 1, so sign is -1 or +1.
        val sign = (random.nextInt(2) * 2) - 1
        // With sign +1 grandpa starts at x 0; with sign -1 he starts at the x of viewport side 2.
        var target = Vector2(if (sign > 0) 0f else actor.getViewportSideWorldX(2), 0f)
        var iter = 0
        // Repeated so that the depth and the screen position settle on each other
        while (iter < 5) {
            val local = nav.toLandscape(renderActor.worldPositionXZ)
            val l = local.toArray()[1]
            renderActor.setWorldZ(l + offset.toArray()[1])
            val loc2 = target
            val l2 = loc2.toArray()[0]
            actor.setWorldX(l2)
            ++iter
        }
        val view = renderActor
        // Pushes the start 240 units against the run, for example from 0 to -240 when sign is +1.
        view.setWorldX(view.getWorldX() - (sign * 240f))
        setActorDirection(ItemUtil.directionOf(sign))
        // Running with sign +1 heads for the last slot id; sign -1 heads for the first.
        val target2: Int = if (sign > 0) getTargets().last() else getTargets().first()
        addAction(MoveBehavior(target2))
    }

    override fun onTick(t: Long) {
        if (elapsedSeconds > nextSquealTime) {
            // Gives 1..5, which picks one of pig1.ogg to pig5.ogg.
            val count: Int = squealRandom.nextInt(5) + 1
            soundPlayer.playSound("pig$count.ogg")
            // nextInt(1, 4) excludes 4, so the next squeal comes 1, 2 or 3 seconds later.
            nextSquealTime = elapsedSeconds + Random.nextInt(1, 4).toFloat()
        }
        pigActor.isVisible = true
        pigActor.setDirection(renderActor.direction)
        pigActor.setWorldPosition(renderActor.getWorldPosition())
        // Direction 2 puts the pig 200 units further along x; any other direction puts it 200
        // units back.
        if (actorDirection == 2) {
            val wrapper = pigActor
            wrapper.setWorldX(wrapper.getWorldX() + pig_distance.toFloat())
        } else {
            val wrapper = pigActor
            wrapper.setWorldX(wrapper.getWorldX() - pig_distance.toFloat())
        }
    }

    companion object {
        const val pig_distance: Int = 200
    }

    private fun addAction(action: Action) = enqueueCommand(action)
}

// The spellings this file uses for members written under other names.
private fun VillageArena.getSlotsA() = priorityIds
private fun VillageArena.getSlotsB() = fallbackIds
private fun ItemUtil.directionOf(sign: Int) = directionOf(sign.toFloat())
private val ScriptSpineActor.soundPlayer get() = sensor
private val ScriptSpineActor.actorDirection get() = direction2
private fun SpineActor.setWorldPosition(position: Vector2) = setWorldPositionXZ(position)
private fun SpineActor.getWorldPosition() = worldPositionXZ
