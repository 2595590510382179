/*
 * Stages a fight between two cats as a scene that moves one state per step. advance moves a state
 * machine from IDLE through START, LOOP and FINAL to END, and picks the outcome animation when it
 * leaves LOOP. The two thinking methods take turns by the parity of the shared step counter, A on
 * odd steps and B on even ones, and each bumps the counter by one. A plays the fight sound and the
 * start, loop and outcome animations. At END, both sides place their cat according to the outcome
 * and run it off. cat2 stays hidden from setup until B reaches END, and it is disposed once its
 * run finishes. Two inner Person classes build the scripts that bring each cat into the fight.
 */
package app.cats

import script.Action
import sound.SoundHandle
import animal.script.CatPose
import animal.script.GoToTargetScript
import cat.Cat
import cat.CatScript
import util.WeightedRandom as WeightedChoice
import movement.AnimationAction
import movement.EndAction
import util.ItemUtil
import rs.core.severe
import village.ActorTarget
import village.Person
import village.ScriptSpineActor
import animal.script.AnimalBase
import app.actor.SpineActor
import scripting.Script
import village.cat.action.CatIdleAction as IdleAction

class CatFightScript(val cat1: Cat, val cat2: Cat) : VillageBaseScene(cat1, cat2) {
    /**
     * advance moves IDLE to START, START to LOOP, LOOP to FINAL and FINAL to END; END stays put.
     */
    enum class FightState {
        IDLE, START, LOOP, FINAL, END
    }
    val tag = "cat_fight"
    lateinit var soundFight: SoundHandle
    private var state: FightState = FightState.IDLE
    val levelId get() = cat1.levelId
    /**
     * Holds win_orange until the LOOP-to-FINAL step picks an outcome; the END branches compare
     * against these exact strings.
     */
    private var winScene = "scene/cats_fight/win_orange"
    /**
     * Captured once at construction, so the END placements and both inner actors measure from
     * where cat1 stood then.
     */
    val startDirection = cat1.direction
    val startX = cat1.worldX

    /** The scene's step counter: each side's thinking advances it by one. */
    @set:JvmName("stepCountValue") private var stepCount: Int
        get() = currentStep
        set(value) = setStep(value)

    companion object

    /**
     * Runs from a callback after cat1's run: it ends the activity of the script's actor and
     * extracts the script's AI.
     */
    private fun finishPlay(script: ScriptSpineActor, action: Action) {
        script.actor.finishActivity()
        script.extractAI()
    }

    /**
     * Runs from a callback on B's side at END: it ends the actor's activity, queues EndAction and
     * disposes cat2.
     */
    private fun finishLose(script: ScriptSpineActor, fight: CatFightScript, action: Action) {
        script.actor.finishActivity()
        script.enqueueCommand(EndAction())
        fight.cat2.dispose()
    }

    override fun onBeforeFinish() {
        soundFight.stop()
    }

    override fun onSetup() {
        // Stays hidden until thinkingB reaches END.
        cat2.isVisible = false

        // onBeforeFinish stops this sound, so the lateinit field must have been set here first.
        soundFight = arena.audio.loadSound("village/cat_fight.ogg")
        soundFight.prepare()
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is CatScript)
        // Script A acts on odd steps, script B on even ones.
        if (stepCount % 2 == 0) return

        // Bumping to an even value hands the next turn to thinkingB; for example, step 3 becomes
        // 4.
        stepCount = stepCount + 1

        when (state) {
            FightState.START -> {
                s.sensor.playSound(soundFight, volume = 0.5f)
                s.enqueueCommand(StartAnimationAction(startAnim = "scene/cats_fight/start"))
            }
            FightState.LOOP ->
                s.enqueueCommand(StartAnimationAction(startAnim = "scene/cats_fight/loop"))
            FightState.FINAL ->
                s.enqueueCommand(StartAnimationAction(startAnim = winScene))
            FightState.END -> {
                // Black wins and draws turn cat1 around and move it 400 units (black) or 172 units
                // (draw) from startX along its new direction. With startX 1000 and a sign of -1
                // after the flip, black puts it at 600.
                if (winScene == "scene/cats_fight/win_black" || winScene == "scene/cats_fight/win_draw") {
                    cat1.direction = ItemUtil.oppositeDirection(cat1.direction)
                    val distance = if (winScene == "scene/cats_fight/win_black") 400f else 172f
                    cat1.worldX = startX + ItemUtil.directionSign(cat1.direction) * distance

                    // Clears the name on track 0, the track the playAnimation helper below also
                    // uses.
                    cat1.trackNames[0] = ""
                    cat1.setPose(CatPose.STAND)
                    val motion = GoToTargetScript(ActorTarget(cat1))
                    motion.setMotion("run")
                    s.runSubScript(motion)
                    s.addCallbackNow { finishPlay(s, it) }
                } else {
                    // Orange wins: cat1 stays in place, idles and leaves the scene at once without
                    // running.
                    cat1.setPose(CatPose.STAND)
                    cat1.playAnimation("idle/default")
                    s.actor.finishActivity()
                    s.extractAI()
                }
            }
            else -> {}
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript) { severe("not ScriptCat, s=$s") }
        // Mirrors thinkingA's gate: B acts only when the counter is even, then makes it odd.
        if (stepCount % 2 != 0) return
        stepCount = stepCount + 1

        // Before END, thinkingB queues nothing; cat2 only appears and moves here.
        if (state == FightState.END) {
            cat2.isVisible = true

            // Black wins: cat2 is placed 120 units from startX along its own direction and runs at
            // speed 500.
            if (winScene == "scene/cats_fight/win_black") {
                cat2.trackNames[0] = ""
                cat2.setPose(CatPose.STAND)
                cat2.worldX = startX + ItemUtil.directionSign(cat2.direction) * 120f
                cat2.runSpeed = 500f
                val motion = GoToTargetScript(ActorTarget(cat2))
                motion.setMotion("run")
                s.runSubScript(motion)
            } else {
                cat2.trackNames[0] = ""
                // cat1.direction is read as it stands at this point, so the result depends on
                // whether thinkingA's END branch has already flipped it for a draw.
                cat2.direction = if (winScene == "scene/cats_fight/win_orange") cat1.direction else ItemUtil.oppositeDirection(cat1.direction)
                // Uses 239 units for orange and 235 for a draw.
                val distance = if (winScene == "scene/cats_fight/win_orange") 239f else 235f
                cat2.worldX = startX + ItemUtil.directionSign(cat2.direction) * distance
                val motion = GoToTargetScript(ActorTarget(cat2))
                motion.setMotion("run")
                s.runSubScript(motion)
            }
            s.addCallbackNow { finishLose(s, this, it) }
        }
    }

    override fun onStep() = advance()

    override fun advance() {
        when (state) {
            FightState.START -> state = FightState.LOOP
            FightState.LOOP -> {
                // The weights are 0.5, 0.2 and 0.2, so orange carries the largest.
                winScene = WeightedChoice(
                    0.5f to "scene/cats_fight/win_orange",
                    0.2f to "scene/cats_fight/win_black",
                    0.2f to "scene/cats_fight/win_draw"
                ).pick()
                state = FightState.FINAL
            }
            FightState.FINAL -> {
                state = FightState.END
            }
            FightState.END -> {}
            FightState.IDLE ->  state = FightState.START
        }
    }

    /**
     * Actor for cat1's side, placed at startX facing startDirection and marked exclusive.
     */
    inner class CatOneActor : Person(startX, levelId) {
        init {
            setFacing(startDirection)
            setExclusive(true)
        }
        override fun createScript()  = object : CatScript() {
            override fun doStart() {
                // If cat2 is still heading into the fight, this side idles. Otherwise it cancels
                // cat2's running script, sits, and sets this scene as its interaction from a
                // callback. Without both activities, it first walks to its cat.
                if (cat1.isActivity(tag) && cat2.isActivity(tag)) {
                    if (cat2.getGoingActivity() == tag) {
                        switchTo(IdleAction())
                    } else {
                        cat2.runningScript?.let {
                            if (it.isActive) {
                                it.cancel()
                            }
                        }
                        changePose(CatPose.SIT)
                        addCallbackNow {
                            setInteraction(this@CatFightScript)
                        }
                    }
                } else {
                    runSubScript(GoToTargetScript(ActorTarget(cat)))
                }
            }

            override fun doFinish() {
                this@CatFightScript.cat1.clearActivity()
            }
        }
    }

    /**
     * Placed 76 units from startX along startDirection's sign, facing opposite to cat1's side.
     */
    inner class CatTwoActor : Person(startX + ItemUtil.directionSign(startDirection) * 76f, levelId) {
        init {
            setFacing(ItemUtil.oppositeDirection(startDirection))
            setExclusive(true)
        }

        override fun createScript()  = object : CatScript() {
            override fun doStart() {
                if (cat1.isActivity(tag) && cat2.isActivity(tag)) {
                    // If cat1 already holds the fight activity, cat1's running script is
                    // cancelled; otherwise this side idles.
                    if (cat1.getActivity() == tag) {
                        cat1.runningScript?.let {
                            if (it.isActive) {
                                it.cancel()
                            }
                        }
                    } else {
                        switchTo(IdleAction())
                    }
                }
            }

            // Each side clears its own cat's activity when its script finishes.
            override fun doFinish() {
                this@CatFightScript.cat2.clearActivity()
            }
        }
    }
}

// The fight's own spellings of members of the scene, its scripts, the cats and the helpers.
private fun StartAnimationAction(startAnim: String) = AnimationAction(startAnim)
private fun <T> WeightedChoice<T>.pick() = next()
private fun ScriptSpineActor.runSubScript(script: Action) = runScript(script)
private fun ScriptSpineActor.switchTo(action: Action) = controller.switchTo(action)
private fun ScriptSpineActor.setInteraction(scene: ScriptPairSync) { interaction = scene }
private fun CatScript.changePose(pose: CatPose) = setAnimationPose(pose)
private fun Person.setFacing(direction: Int) = setDirection(direction)
private fun AnimalBase.setPose(pose: CatPose) { this.pose = pose }
/**
 * Always plays on track 0.
 */
private fun SpineActor.playAnimation(name: String) = playAnimation(0, name)
private fun SpineActor.clearActivity() = resetActivity()
private val SpineActor.runningScript get() = script
private val Script.isActive get() = isRunning
