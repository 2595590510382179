/*
 * Plays a stick game between grandpa and a dog over random rounds. Each round, randomizeAnims
 * picks a stickState and the flags forcedRelease, petting, runFail and dropStick. thinkingA, for a
 * GrandpaBaseScene, and thinkingB, for a DogBase, turn these into queued commands, with SyncAction
 * lining the two queues up. queueDogStick and queueGrandpaStick then append each side's ending: a
 * forced release or petting. The shared stick sprite is hidden and shown by PickupStickAction and
 * DropStickAction according to animation frame. On the last round, dropStick adds the leave steps
 * before queueEnd.
 */
package app.cats

import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.village.DogActor
import app.village.DogBase
import animal.script.GoToTargetScript
import geom.Vector2
import movement.AnimationAction
import movement.ShowAction
import movement.SyncAction
import random.RandomSource
import rs.core.severe
import config.AppConfig
import util.ItemUtil
import village.ScriptSpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class PlayDogStickScript(grandpa: GrandpaActor, dog: DogActor) : GrandpaFeedActivity("play_dog_stick", grandpa, dog) {
    companion object {
        /**
         * Passed to setReach when the script is built.
         */
        val stickReach = 120f

        private val stickMaxX = 517f

        /**
         * x is scaled by the direction sign and z is added as is. For example, with baseX 100,
         * baseZ 0 and sign -1, the stick lands at (45, 2).
         */
        private val stickOffset = Vector2(55f, 2f)
    }

    /**
     * The one stick prop that both pickup and drop actions toggle and that showSprite repositions.
     */
    val sprite = createProp("stick")
    private var stickState = StickState.IDLE
    /**
     * Whether the stick is already in hand at round start. When true, the pickup steps are
     * skipped.
     */
    private var hasStick = false
    private var forcedRelease = false
    private var runFail = false
    private var petting = false
    private var dropStick = false

    init {
        setReach(stickReach)
    }

    // Keeps the stick sprite visible until the pickup animation reaches frame 20
    private inner class PickupStickAction(animName: String) : AnimationAction(animName) {
        init {
            setUpdateListener {
                // Reads track 0 of the running script's actor. It errors if that track is empty,
                // and the actor getter throws while no script runs the action.
                val trackEntry = script.actor.trackEntries[0] ?: error("Required value was null.")
                // Frame assumes 30 frames per second of track time. For example, 0.5 s gives frame
                // 15, so the sprite stays visible, and 0.7 s gives frame 21, so it is hidden.
                val frame = (trackEntry.trackTime * 30).toInt()
                sprite.setVisible(frame < 20)
            }
        }
    }

    // Shows the stick sprite once the drop animation passes frame 20
    inner class DropStickAction : AnimationAction("grandpa/stick_play/drop_stick") {
        init {
            setUpdateListener {
                val trackEntry = script.actor.trackEntries[0] ?: error("Required value was null.")
                val frame = (trackEntry.trackTime * 30).toInt()
                // Frame 20 itself still hides the stick. From frame 21 on, each update re-places
                // it at the current stick position.
                if (frame > 20) showSprite() else sprite.isVisible = false
            }
        }
    }

    fun showSprite() {
        sprite.setWorldPositionXZ(getStickPosition())
        sprite.setVisible(true)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)
        step++
        if (round == 0) {
            queueGrandpaStart(s)
            return
        }
        when (stickState) {
            StickState.THROW_BRING_BACK -> {
                s.enqueueCommand(ShowAction(visible = false))
                s.enqueueCommand(SyncAction())
                // After a forced release the stick is still held, so no pickup is queued.
                if (!hasStick) {
                    s.enqueueCommand(PickupStickAction("dog/stick_play/pickup_stick"))
                }
                s.addAnimation("dog/stick_play/throw_stick")
                // Picks one of two idle variants with equal chance.
                s.enqueueCommand(AnimationAction(if (RandomSource.DefaultRandom.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                queueDogStick(s)
            }
            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.enqueueCommand(SyncAction())
                if (!hasStick) {
                    s.enqueueCommand(PickupStickAction("dog/stick_play/pickup_stick"))
                }
                s.addPlayAnimation("dog/stick_play/throw_stick_fake")
                s.enqueueCommand(AnimationAction("dog/stick_play/laugh"))
                s.enqueueCommand(ShowAction(visible = false))
                s.enqueueCommand(SyncAction())
                s.addAnimation("dog/stick_play/throw_stick")
                s.addAnimation("dog/stick_play/happy")
                queueDogStick(s)
            }
            StickState.IDLE -> {}
        }
        // dropStick adds grandpa's leave step before the shared end.
        if (isLastRound()) {
            if (dropStick) {
                queueGrandpaLeave(s)
            }
            queueEnd(s)
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        // Any side other than DogBase is logged and rejected with an exception.
        val s = s as? DogBase ?: run {
            severe("not ScriptDog, s=" + s)
            throw IllegalArgumentException(Unit.toString())
        }
        step++
        if (round == 0) {
            queueDogStart(s)
            return
        }
        when (stickState) {
            StickState.THROW_BRING_BACK -> {
                s.enqueueCommand(SyncAction())
                s.addPlayAnimation("grandpa/stick_play/pickup_stick")
                if (!hasStick) {
                    s.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                // The failed run replaces both the run out and the run back with the stick.
                if (runFail) {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick_fail")
                } else {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick")
                    s.addPlayAnimation("grandpa/stick_play/run_back_with_stick")
                }
                queueGrandpaStick(s)
            }
            StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.enqueueCommand(SyncAction())
                s.addAnimation("grandpa/stick_play/default_to_waiting")
                if (!hasStick) {
                    s.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                s.addAnimation("grandpa/stick_play/run_for_nothing")
                s.addAnimation("grandpa/stick_play/angry_for_nothing")
                s.enqueueCommand(SyncAction())
                s.addAnimation("grandpa/stick_play/jump_bite_stick")
                s.addAnimation("grandpa/stick_play/jump_bite_stick_back_fast")
                queueGrandpaStick(s)
            }
            StickState.IDLE -> {}
        }
        if (isLastRound()) {
            if (dropStick) {
                queueDogLeave(s)
            }
            queueEnd(s)
        }
    }

    private fun queueGrandpaStick(v: ScriptSpineActor) {
        // A forced release ends the round without DropStickAction, so the sprite stays hidden and
        // the next round starts with the stick held.
        if (forcedRelease) {
            v.enqueueCommand(SyncAction())
            v.addAnimation("grandpa/stick_play/forced_stick_release")
            return
        }
        v.enqueueCommand(DropStickAction())
        if (petting) {
            v.enqueueCommand(SyncAction())
            // The dog asked to approach comes right up to grandpa first.
            if (takeApproach()) v.runScript(GoToTargetScript(ApproachWalk()))
            // Places the dog one unit below baseZ for the pet animation and restores baseZ
            // afterward.
            v.addCallbackNow { dogSpine().setWorldZ(baseZ() - 1f) }
            v.addAnimation("human/pet/pet_1")
            v.addCallbackNow { dogSpine().setWorldZ(baseZ()) }
        }
    }

    private fun queueDogStick(v: ScriptSpineActor) {
        if (forcedRelease) {
            v.enqueueCommand(SyncAction())
            // Attaches the dog to grandpa at offset -106 only for the release animation, then
            // detaches it.
            v.addCallbackNow { grandpaSpine().attachActor(dogSpine(), -106f) }
            v.addPlayAnimation("dog/stick_play/forced_stick_release")
            v.addCallbackNow { grandpaSpine().detachActor(dogSpine()) }
            return
        }
        if (petting) {
            v.enqueueCommand(SyncAction())
            v.addPlayAnimation("dog/stick_play/pet_1")
        }
    }

    private fun getStickPosition(): Vector2 {
        return Vector2(baseX() + ItemUtil.directionSign(direction()) * stickOffset.data[0], baseZ() + stickOffset.data[1])
    }

    override fun randomizeAnims() {
        // Skipped while stickState is IDLE, so hasStick stays false until the first real round has
        // passed.
        if (stickState != StickState.IDLE) {
            // forcedRelease here still holds the previous round's draw.
            hasStick = forcedRelease
        }
        // Debug fixes the round to a normal throw. petting and dropStick keep their earlier
        // values.
        if (AppConfig.debug) {
            stickState = StickState.THROW_BRING_BACK
            forcedRelease = false
            runFail = false
            return
        }
        // A normal throw has a 70% chance and a fake throw 30%. IDLE is never chosen here.
        stickState = when {
            RandomSource.DefaultRandom.nextFloat() < 0.7f -> StickState.THROW_BRING_BACK
            else -> StickState.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }
        forcedRelease = RandomSource.DefaultRandom.nextFloat() < 0.3f
        // Petting is drawn only when there is no forced release. runFail is drawn independently of
        // both.
        petting = !forcedRelease && RandomSource.DefaultRandom.nextFloat() < 0.3f
        runFail = RandomSource.DefaultRandom.nextFloat() < 0.3f

        // This second 25% path forces petting and an approach. dropStick is reassigned only on
        // this path, so once true it stays true until the path runs again. For example, in round 5
        // a 0.4 draw sets it and moves the spot to homeSpot.
        if (!forcedRelease && RandomSource.DefaultRandom.nextFloat() < 0.25f) {
            petting = true
            setApproach(true)
            dropStick = round > 3 && RandomSource.DefaultRandom.nextFloat() < 0.5f
            if (dropStick) {
                setSpot(homeSpot())
            }
        }
    }

    /**
     * IDLE is only the starting value. The first randomizeAnims call always replaces it.
     */
    enum class StickState {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

}

// The stick play's own spellings of members of the scripts and vectors it uses.
private fun ScriptSpineActor.addAnimation(name: String) = addPlayAnimation(name)
private val Vector2.data get() = toArray()
private fun LandscapeActor.setVisible(visible: Boolean) { isVisible = visible }
/** The actor of the script running an action; throws while no script runs it. */
private val ScriptSpineActor?.actor get() = this!!.actor
