package app.cats

import script.Action
import sound.SoundHandle
import animal.script.CatPose
import animal.script.GoToTargetScript
import cat.Cat
import cat.CatScript
import util.WeightedRandom
import movement.AnimationAction
import movement.EndAction
import util.ItemUtil
import rs.core.severe
import village.ActorTarget
import village.Person
import village.ScriptSpineActor
import village.cat.action.CatIdleAction

class CatFightScript(val cat1: Cat, val cat2: Cat) : VillageBaseScene(cat1, cat2) {
    enum class FightState {
        IDLE, START, LOOP, FINAL, END
    }
    val tag = "cat_fight"
    lateinit var soundFight: SoundHandle
    private var state: FightState = FightState.IDLE
    val levelId get() = cat1.levelId
    private var winScene = "scene/cats_fight/win_orange"
    val startDirection = cat1.direction
    val startX = cat1.worldX

    companion object

    private fun finishPlay(script: ScriptSpineActor, action: Action) {
        script.actor.finishActivity()
        script.extractAI()
    }

    private fun finishLose(script: ScriptSpineActor, fight: CatFightScript, action: Action) {
        script.actor.finishActivity()
        script.enqueueCommand(EndAction())
        fight.cat2.dispose()
    }

    override fun onBeforeFinish() {
        soundFight.stop()
    }

    override fun onSetup() {
        // cat2 stays hidden during the fight and is shown again by thinkingB at END.
        cat2.isVisible = false

        // Created in onSetup, before either thinking function runs, because START plays it and
        // onBeforeFinish stops it.
        soundFight = arena.audio.loadSound("village/cat_fight.ogg")
        soundFight.prepare()
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is CatScript)
        // Script A acts on odd steps, script B on even ones.
        if (currentStep % 2 == 0) return

        // Incrementing hands the next step to the other script, so A and B alternate.
        setStep(currentStep + 1)

        // Only onStep() changes state. IDLE queues nothing here.
        when (state) {
            FightState.START -> {
                s.sensor.play(soundFight, volume = 0.5f)
                s.enqueueCommand(AnimationAction("scene/cats_fight/start"))
            }
            FightState.LOOP ->
                s.enqueueCommand(AnimationAction("scene/cats_fight/loop"))
            FightState.FINAL ->
                s.enqueueCommand(AnimationAction(winScene))
            FightState.END -> {
                // On a black win or a draw, cat1 turns round and runs off. It starts from startX
                // moved along its new direction: 400 for black, 172 for a draw. For example,
                // startX 1000 and sign -1 give 600 for black.
                if (winScene == "scene/cats_fight/win_black" || winScene == "scene/cats_fight/win_draw") {
                    cat1.direction = ItemUtil.opposite(cat1.direction)
                    val distance = if (winScene == "scene/cats_fight/win_black") 400f else 172f
                    cat1.worldX = startX + ItemUtil.sign(cat1.direction) * distance

                    cat1.trackNames[0] = ""
                    cat1.pose = CatPose.STAND
                    val motion = GoToTargetScript(ActorTarget(cat1))
                    motion.setMotion("run")
                    s.runScript(motion)
                    s.addCallbackNow { finishPlay(s, it) }
                } else {
                    cat1.pose = CatPose.STAND
                    cat1.playAnimation(0, "idle/default")
                    s.actor.finishActivity()
                    s.extractAI()
                }
            }
            else -> {}
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript) { severe("not ScriptCat, s=$s") }
        if (currentStep % 2 != 0) return
        setStep(currentStep + 1)

        // B acts only at END, when cat2 reappears and runs away.
        if (state == FightState.END) {
            cat2.isVisible = true

            if (winScene == "scene/cats_fight/win_black") {
                cat2.trackNames[0] = ""
                cat2.pose = CatPose.STAND
                // Black win: cat2 starts 120 along its own direction and runs at speed 500.
                cat2.worldX = startX + ItemUtil.sign(cat2.direction) * 120f
                cat2.runSpeed = 500f
                val motion = GoToTargetScript(ActorTarget(cat2))
                motion.setMotion("run")
                s.runScript(motion)
            } else {
                cat2.trackNames[0] = ""
                // Orange win: cat2 faces cat1's way and starts 239 out. Draw: it faces the other
                // way and starts 235 out.
                cat2.direction = if (winScene == "scene/cats_fight/win_orange") cat1.direction else ItemUtil.opposite(cat1.direction)
                val distance = if (winScene == "scene/cats_fight/win_orange") 239f else 235f
                cat2.worldX = startX + ItemUtil.sign(cat2.direction) * distance
                val motion = GoToTargetScript(ActorTarget(cat2))
                motion.setMotion("run")
                s.runScript(motion)
            }
            // finishLose ends cat2's activity, queues its end and disposes cat2.
            s.addCallbackNow { finishLose(s, this, it) }
        }
    }

    /**
     * Steps run IDLE, START, LOOP, FINAL, END. END never changes.
     */
    override fun onStep() {
        when (state) {
            FightState.START -> state = FightState.LOOP
            FightState.LOOP -> {
                // The winner is picked once, when LOOP ends. FINAL and END both read winScene.
                // Orange has weight 0.5 against 0.2 for each of the others.
                winScene = WeightedRandom(
                    0.5f to "scene/cats_fight/win_orange",
                    0.2f to "scene/cats_fight/win_black",
                    0.2f to "scene/cats_fight/win_draw"
                ).next()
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
     * Stands at startX facing startDirection. CatTwoActor stands 76 further along that direction
     * and faces back, so the cats face each other. For example, startX 500 and sign +1 put cat two
     * at 576.
     */
    inner class CatOneActor : Person(startX, levelId) {
        init {
            setDirection(startDirection)
            setExclusive(true)
        }
        override fun createScript()  = object : CatScript() {
            override fun onStart() {
                // If both cats have this activity: when cat2 is already heading here, cat1 idles.
                // Otherwise cat2's active script is cancelled, cat1 sits, then joins the fight. If
                // not both, cat1 walks to the cat.
                if (cat1.isActivity(tag) && cat2.isActivity(tag)) {
                    if (cat2.goingActivity == tag) {
                        controller.switchTo(CatIdleAction())
                    } else {
                        cat2.script?.let {
                            if (it.isRunning) {
                                it.cancel()
                            }
                        }
                        setAnimationPose(CatPose.SIT)
                        addCallbackNow {
                            interaction = this@CatFightScript
                        }
                    }
                } else {
                    runScript(GoToTargetScript(ActorTarget(cat)))
                }
            }

            override fun onStop() {
                this@CatFightScript.cat1.resetActivity()
            }
        }
    }

    inner class CatTwoActor : Person(startX + ItemUtil.sign(startDirection) * 76f, levelId) {
        init {
            setDirection(ItemUtil.opposite(startDirection))
            setExclusive(true)
        }

        override fun createScript()  = object : CatScript() {
            override fun onStart() {
                if (cat1.isActivity(tag) && cat2.isActivity(tag)) {
                    // Mirrors cat one's start. When cat1's activity is the fight, its active
                    // script is cancelled. Otherwise cat2 idles.
                    if (cat1.activity == tag) {
                        cat1.script?.let {
                            if (it.isRunning) {
                                it.cancel()
                            }
                        }
                    } else {
                        controller.switchTo(CatIdleAction())
                    }
                }
            }

            override fun onStop() {
                this@CatFightScript.cat2.resetActivity()
            }
        }
    }
}
