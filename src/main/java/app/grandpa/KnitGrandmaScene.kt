package app.grandpa

import app.cats.KnittingActivity
import config.PersonScales
import app.grandma.scripts.GrandmaScript
import movement.StopScript
import scene.ScriptFinisher
import script.Action
import village.FadeOutAction
import village.Human
import village.Person
import kotlin.random.Random

class KnitGrandmaScene : GrandmaScript("grandma_knit") {
    private val fatality: Boolean
    private lateinit var knitInteraction: KnittingActivity
    private var idleTicks = 0
    private var maxIdleTicks = 10

    init {
        // Decided once per instance with even odds; it only picks which ending animation plays.
        fatality = Random.nextFloat() < 0.5
    }

    private val inventory
        get() = landscapeContext.cat

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun onUpdate() {
        // While knitting is unfinished, the idle counter is not advanced and the scene keeps
        // updating the activity.
        if (knitInteraction.finishAnimName != KnittingActivity.KnittingMode.FINISH) {
            val anim = knitInteraction.activityId
            if (inventory.activity != anim) {
                inventory.setActivity(anim)
            }
            // Throws IllegalStateException if the grandma's activity differs from the knitting
            // activity id.
            check(grandma.activity == anim)
            if (inventory.activity == anim) {
                knitInteraction.start()
                return
            }
        }
        addPlayAnimation("bench/knitting/default")
        // Pre-increment: with maxIdleTicks 10 the ending starts on the 11th idle pass.
        if (++idleTicks > maxIdleTicks) {
            playEndSequence()
        }
    }

    override fun onStart() {
        grandma.resetActor()
        setActorDirection(1)
        // The bench intro animations play only when flag 1 is not set.
        if (!hasFlag(1)) {
            addPlayAnimation("bench/start")
            addPlayAnimation("bench/knitting/start")
        }
        // onUpdate reads this lateinit property, so it must not run before onStart.
        knitInteraction = KnittingActivity(grandma, inventory)
        grandma.knitInteraction = knitInteraction
        grandma.setActivity(knitInteraction.activityId)
    }

    private fun playEndSequence() {
        var anim: String
        if (this.fatality) {
            anim = "bench/knitting/fatality"
        } else {
            anim = "bench/knitting/end"
        }
        addPlayAnimation(anim)
        addPlayAnimation("bench/end")
        val fadeOut = FadeOutAction()
        fadeOut.setAutoRemove(true)
        runScript(ScriptFinisher(fadeOut))
        enqueueCommand(StopScript())
    }

    class KnitGrandmaSceneInfo : Person() {
        private val scale: Float
        init {
            setLayer(34)
            // getValue throws if no GRANDMA scale is configured.
            scale = PersonScales.scales.getValue(Human.GRANDMA).toFloat()
            setWorldZ(65f)
            setExclusive(true)
        }

        override fun createScript(): Action {
            return KnitGrandmaScene().also { it.params.setScale(scale) }
        }
    }

    companion object {
    }
}
