/*
 * Grandma sits on the bench and knits, with the cat drawn into the same activity. onStart queues
 * the sit-down and knitting-start animations unless flag 1 is set, then builds the
 * KnittingActivity that links grandma and the cat. onStart must run before onActionsDone, because
 * it fills the lateinit knitInteraction that onActionsDone reads. Each round of onActionsDone does
 * one of two things: it runs the shared activity once the cat is in it, or it plays the default
 * knitting loop and counts an idle round. Too many idle rounds lead to the end sequence, a
 * fade-out and a stop. KnitGrandmaSceneInfo is the role entry that creates the scene.
 */
package app.grandpa

import app.cats.KnittingActivity
import config.PersonScales
import app.grandma.scripts.GrandmaScript
import movement.StopScript as FinishAction
import scene.ScriptFinisher
import script.Action
import village.FadeOutAction
import village.Human as PersonKind
import village.Person
import village.ScriptSpineActor
import app.actor.SpineActor
import kotlin.random.Random

class KnitGrandmaScene : GrandmaScript("grandma_knit") {
    /**
     * Chosen once, in init, with even odds: when it is true, the ending plays the fatality
     * animation in place of the plain end.
     */
    private val fatality: Boolean
    private lateinit var knitInteraction: KnittingActivity
    /**
     * Counts only the rounds that fell back to the default loop. With maxIdleTicks at 10, the
     * round that raises the count to 11 plays the end.
     */
    private var idleTicks = 0
    private var maxIdleTicks = 10

    init {
        fatality = Random.nextFloat() < 0.5
    }

    private val cat
        get() = village.cat

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun onActionsDone() {
        // While the activity is not in its FINISH mode, the cat is pulled into grandma's activity
        // id. When the cat reports that id, the activity is started and the idle count stays
        // unchanged.
        if (knitInteraction.finishAnimName != KnittingActivity.KnittingMode.FINISH) {
            val anim = knitInteraction.activityId
            if (!cat.isInActivity(anim)) {
                cat.setActivity(anim)
            }
            // Throws IllegalStateException if grandma has left the activity that is being handed
            // to the cat.
            check(grandmaActor.activity == anim)
            if (cat.activity == anim) {
                updateActivity(knitInteraction)
                return
            }
        }
        playScriptAnimation("bench/knitting/default")
        if (++idleTicks > maxIdleTicks) {
            playEndSequence()
        }
    }

    override fun onStart() {
        grandmaActor.resetActor()
        setActorDirection(1)
        if (!hasFlag(1)) {
            playScriptAnimation("bench/start")
            playScriptAnimation("bench/knitting/start")
        }
        knitInteraction = KnittingActivity(grandmaActor, cat)
        grandmaActor.setKnitInteraction(knitInteraction)
    }

    private fun playEndSequence() {
        var anim: String
        if (this.fatality) {
            anim = "bench/knitting/fatality"
        } else {
            anim = "bench/knitting/end"
        }
        playScriptAnimation(anim)
        playScriptAnimation("bench/end")
        val fadeOut = FadeOutAction()
        fadeOut.setAutoRemove(true)
        // The fade-out is run through a ScriptFinisher. The StopScript queued after it ends the
        // script once the two end animations are done.
        runScript(ScriptFinisher(fadeOut))
        addAction(FinishAction())
    }

    class KnitGrandmaSceneInfo : Person() {
        private var scale = 1f
        init {
            setLayer(34)
            // This calls the private setScale below, which only stores the value in the field;
            // createScript then applies it to the script's params. getValue throws if PersonScales
            // has no GRANDMA entry.
            setScale(PersonScales.scales.getValue(PersonKind.GRANDMA).toFloat())
            setWorldZ(65f)
            setExclusive(true)
        }

        override fun createAction(): Action {
            return KnitGrandmaScene()
        }

        /** The scene's script, shown at the role's scale. */
        override fun createScript(): Action = super.createScript().also { (it as ScriptSpineActor).params.setScale(scale) }

        private fun setScale(scale: Float) { this.scale = scale }
    }

    companion object {
    }
}

/** The actor is in activity [id]. */
private fun SpineActor.isInActivity(id: String): Boolean = activity == id

/**
 * Starts the knitting activity; the receiver is not used.
 */
private fun ScriptSpineActor.updateActivity(scene: KnittingActivity) = scene.start()
