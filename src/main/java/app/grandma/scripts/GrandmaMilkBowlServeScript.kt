/*
 * Plays one milk bowl animation for grandma in take_out or take_in mode, holding the shared bowl
 * controller busy from doStart until doFinish. The queued order is idle, wait, the bowl command
 * and stop. The bowl command finishes when its animation completes, which lets stop run. Spine
 * events show the bowl in take_out, or hide it and set the milk attachment in take_in.
 */
package app.grandma.scripts

import movement.IdleScript
import movement.ScriptAction
import movement.StopScript
import movement.WaitAction
import rs.core.p
import village.VillageLandscape
import rs.lib.mp.spine.SpineTrackEntry

class GrandmaMilkBowlServeScript(val mode: String) : GrandmaScript("grandma_milk_bowl_serve") {
    private val bowlController: app.grandma.BowlController
        get() = landscapeContext.bowlController
    private val contextId
        get() = landscapeContext.spineManagerId

    override fun doFinish() {
        p("ScriptGrandmaMilkBowlServe.doFinish()")
        bowlController.setBusy(false)
    }

    override fun doStart() {
        // A second serve while busy fails here with IllegalStateException.
        check(!bowlController.isBusy)
        bowlController.setBusy(true)
        p("ScriptGrandmaMilkBowlServe.doStart()")
        bowlController.begin()
        command(IdleScript())
        command(WaitAction())
        command(MilkBowlActionCommand())
        command(StopScript())
    }

    inner class MilkBowlActionCommand : ScriptAction() {
        override val kindLabel = "home_milk_bowl_$mode"

        override fun update(dt: Float) {
            val entry = actor.currentTrack
            // Fraction of the current loop: trackTime 2.5 with duration 2 gives 0.25.
            val timeRatio = entry.trackTime / entry.trackDuration % 1f
            // The actor is brought to the front only during part of the animation
            if (timeRatio > (if (mode == "take_out") 0.6f else 0.4f) && timeRatio < 0.8) {
                if (displayActor.pseudoZ.isNaN()) {
                    displayActor.pseudoZ = VillageLandscape.bowlPseudoZ()
                }
            } else if (!displayActor.pseudoZ.isNaN()) {
                displayActor.pseudoZ = Float.NaN
            }
        }

        override fun begin() {
            setActorDirection(Dir.RIGHT)
            displayActor.worldX = 0f
            // Puts her one unit past the bowl's z.
            displayActor.worldZ = VillageLandscape.bowlWorldZ() + 1f
            displayActor.isVisible = true
            // checkNotNull throws if play returns no track entry.
            checkNotNull(queue.play(0, "bowl_milk/$mode", false, false)).setListener { _, type, _, eventName ->
                when (type) {
                    // Completion ends this command, which lets the StopScript queued after it
                    // run.
                    SpineTrackEntry.COMPLETE -> finish()
                    SpineTrackEntry.EVENT -> {
                        if (mode == "take_out" && eventName == "on") bowlController.showBowl()
                        if (mode == "take_in" && eventName == "off") {
                            actor.spine.setAttachment("milk", "milk")
                            bowlController.hideBowl()
                        }
                    }
                }
            }
            // Also drives grandma/<mode> in the shared spine context and loops its idle.
            landscapeContext.spineContext.setAnimation("grandma/$mode", contextId)
            landscapeContext.spineContext.play("idle", contextId, true)
        }
    }

    override fun onFrame() {
    }

    companion object
}
