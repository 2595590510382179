/*
 * Runs a knitting scene shared by grandma and a cat on the bench. Each round, updateState rerolls
 * a shared mode. thinkingA (grandma) and thinkingB (cat) turn that mode into queued animations,
 * and each of them bumps the shared turn count. KnittingCatActor places the cat beside grandma's
 * seat and gives it a KnittingCatGoToGrandma task. That task seats the cat, enters the activity,
 * then waits, loops the default animation or walks the cat away.
 */
package app.cats

import animal.script.CatPose
import animal.script.TargetLevelAnimal
import app.actor.SpineActor
import app.scene.walk.WalkMap
import bench.BenchSeats as BenchLayout
import cat.Cat
import cat.CatScript
import util.RandomUtil
import util.ItemUtil
import geom.Vector2
import kotlin.random.Random
import movement.MoveBehavior
import movement.SyncAction
import village.Human as ResidentKind
import village.Person
import village.ScriptSpineActor
import app.grandma.scripts.Actor as Grandma
import app.grandma.scripts.GrandmaScript

class KnittingActivity(
    private val grandmaActor: Grandma,
    cat: Cat
) : VillageBaseScene(grandmaActor, cat) {

    val activityId: String = "activity_knit"
    /**
     * Exposes the current mode; the cat's script reads it to stop waiting once it is FINISH.
     */
    val finishAnimName: KnittingMode get() = mode

    private var mode: KnittingMode = KnittingMode.LOOP
    /**
     * Number of tangled_loop animations that each side's tangled branch queues.
     */
    private var tangledLoops: Int = 1
    private val maxCycles = 10

    protected override fun updateState() {
        // Once more than maxCycles rounds have passed, every call sets FINISH again and skips the
        // reroll below.
        if (roundCount() > maxCycles) {
            mode = KnittingMode.FINISH
            return
        }

        mode = KnittingMode.LOOP
        // Two independent rolls: 10% gives PLAY_TANGLED, otherwise 30% picks PLAY_HARD or
        // PLAY_EASY. So about 27% of rounds get one of those two and about 63% stay LOOP.
        if (Random.nextFloat() < 0.1f) {
            mode = KnittingMode.PLAY_TANGLED
        } else if (Random.nextFloat() < 0.3f) {
            mode = RandomUtil.pick(arrayOf(KnittingMode.PLAY_HARD, KnittingMode.PLAY_EASY))
        }
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        val pathPrefix = getPathPrefix(s.actor)
        setTurnCount(turnCount() + 1)
        // Both thinking methods queue a SyncAction at the same points, at the start and after the
        // tangled loops, so the grandma and cat queues keep step.
        s.enqueueCommand(SyncAction())
        when (mode) {
            KnittingMode.FINISH -> s.extractAI()
            KnittingMode.LOOP -> s.addPlayAnimationBlendless("bench/knitting/default")
            KnittingMode.PLAY_EASY -> s.addPlayAnimation("$pathPrefix/play_easy")
            KnittingMode.PLAY_HARD -> s.addPlayAnimation("$pathPrefix/clew_playing")
            KnittingMode.PLAY_TANGLED -> {
                s.addPlayAnimation("$pathPrefix/tangled_start")
                repeat(tangledLoops) { s.addPlayAnimation("$pathPrefix/tangled_loop") }
                s.enqueueCommand(SyncAction())
                s.addPlayAnimation("$pathPrefix/tangled_end")
                // Only grandma's tangled branch goes on to replay the bench and knitting start
                // animations; the cat's branch stops at tangled_end.
                s.addPlayAnimation("bench/start")
                s.addPlayAnimation("bench/knitting/start")
            }
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript)
        val pathPrefix = getPathPrefix(s.actor)
        setTurnCount(turnCount() + 1)
        s.enqueueCommand(SyncAction())
        when (mode) {
            KnittingMode.FINISH -> s.extractAI()
            KnittingMode.LOOP -> s.addPlayAnimationBlendless("$pathPrefix/default")
            KnittingMode.PLAY_EASY -> s.addPlayAnimation("$pathPrefix/play_easy")
            KnittingMode.PLAY_HARD -> s.addPlayAnimation("$pathPrefix/clew_playing")
            KnittingMode.PLAY_TANGLED -> {
                s.addPlayAnimation("$pathPrefix/tangled_start")
                repeat(tangledLoops) { s.addPlayAnimation("$pathPrefix/tangled_loop") }
                s.enqueueCommand(SyncAction())
                s.addPlayAnimation("$pathPrefix/tangled_end")
            }
        }
    }

    /**
     * Picks the animation folder by the actor's name, e.g. an actor named grandma gets
     * cat/knitting; getValue throws for any other name.
     */
    private fun getPathPrefix(s: SpineActor) = mapOf("grandma" to "cat/knitting", "cat" to "grandma/knitting").getValue(s.requireName())

    enum class KnittingMode {
        LOOP,
        FINISH,
        PLAY_HARD,
        PLAY_EASY,
        PLAY_TANGLED
    }

    class KnittingCatGoToGrandma(private val ka: KnittingActivity, private val catActor: KnittingCatActor) : CatScript() {
        val activity = ka
        protected override fun onCancel() {
            // reset pseudo z
            cat.pseudoZ = Float.NaN
        }

        override fun onSetup() {
            super.onSetup()
            // Puts the cat one unit below its spot's y in pseudo depth; onCancel resets this to
            // NaN.
            cat.pseudoZ = activity.arena.navGraph.getPoint(catActor.spotId).position.y - 1

            // With flag 1 the pose is set at once, otherwise it goes through setAnimationPose.
            if (hasFlag(1)) {
                cat.setPose(CatPose.SIT)
            } else {
                cat.transitionToPose(CatPose.SIT)
            }
            checkNotNull(cat.goingActivity) { "cat has no goingActivity" }
            // check throws IllegalStateException if the cat was disposed by the time the callback
            // runs.
            addCallbackNow {
                check(!cat.isDisposed())
                cat.enterActivity()
            }
        }

        override fun onUpdate() {
            val pathPrefix = activity.getPathPrefix(cat)

            // The cat keeps waiting while both actors are in this activity, grandma's activity is
            // this one and the mode is not FINISH. If grandma's activity is another one, it hands
            // over to KnittingCatReturnLoop. Otherwise it walks 100 units toward its facing side
            // at the bench level's depth and the script finishes.
            if (activity.grandmaActor.isActivity(activity.activityId) && cat.isActivity(activity.activityId) && activity.finishAnimName != KnittingMode.FINISH) {
                check(cat.activity == activity.activityId)
                if (activity.grandmaActor.activity == activity.activityId) {
                    return
                } else {
                    finishSetup(KnittingCatReturnLoop(pathPrefix))
                }
            } else {
                enqueueCommand(MoveBehavior(Vector2(cat.worldX + ItemUtil.sign(cat.direction) * 100f, activity.contextBinder.findLevel(WalkMap.Zone.BENCH).worldZ())))
                onScriptFinished()
            }
        }

        private fun Cat.transitionToPose(pose: CatPose) = setAnimationPose(pose)

        private class KnittingCatReturnLoop(val activityPrefix: String) : CatScript() {
            override fun onUpdate() {
                // Queues the default animation again on every update.
                addPlayAnimationBlendless("$activityPrefix/default")
            }
        }

    }

    inner class KnittingCatActor : TargetLevelAnimal(WalkMap.Zone.BENCH) {
        init {
            setSpotId(34)
            // X is grandma's seat offset plus anchorOffset's -110, so an offset of 300 puts the
            // cat at 190. Z is 65 plus anchorOffset's 0.
            setWorldX((BenchLayout.seatOffsets().getValue(ResidentKind.GRANDMA) as Number).toFloat() + anchorOffset.coords()[0])
            setWorldZ(65 + anchorOffset.coords()[1])
            setDirection(2)
            setExclusive(true)
            setSeated(true)
        }

        override fun createTask(): CatScript = KnittingCatGoToGrandma(this@KnittingActivity, this)
    }

    companion object {
        private val anchorOffset = Vector2(-110f, 0f)
    }
}

/**
 * These private helpers only rename calls: setSeated forwards to setExact, setPose assigns pose
 * and isDisposed reads the property.
 */
private fun BenchLayout.seatOffsets() = seatOffsets

private fun Person.setSeated(seated: Boolean) = setExact(seated)

private fun Cat.setPose(pose: CatPose) {
    this.pose = pose
}

private fun Cat.isDisposed(): Boolean = isDisposed
