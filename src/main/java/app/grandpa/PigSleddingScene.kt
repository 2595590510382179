/*
 * Grandpa pulls the pig on a sled across the snow. The scene is offered only when the landscape is
 * playing and its locale is winter. onEnter loads the pig; once loaded, the pig is added to the
 * arena root and queued to idle three times, wave, then idle in a loop. onStart picks one of two
 * sides, puts grandpa there, and queues a move to the other side. It also attaches the pig actor
 * to grandpa's sled slot, on a random side. Every walking angle resolves to sled/walk, and onExit
 * unloads and detaches the pig.
 */
package app.grandpa

import script.Action
import app.actor.SpineActor
import geom.Vector2
import color.createColorTransform
import movement.MoveBehavior
import rs.lib.mp.spine.SpineObject
import movement.StopScript
import kotlin.random.Random

class PigSleddingScene : GrandpaBaseScene("grandpa_pig_sledding") {
    private val walkAnimations = arrayOf<String>("sled/walk")
    private val frameNumbers = arrayOf<Int>(24, 22)

    /**
     * The base isAvailable chain ends in isWinterSled, so this condition decides whether the whole
     * scene can run.
     */
    override val isWinterSled: Boolean
        get() = !scene.isPaused() && locale == "winter"

    /**
     * Installed as the actor's speed function: sled/walk moves at the actor's walkSpeed, and any
     * other animation name gets NaN.
     */
    private fun getWalkSpeed(name: String, f: Float): Float {
        if (name == this.walkAnimations.get(0)) {
            return actor.walkSpeed
        } else {
            return Float.NaN
        }
    }

    private fun playSledAnimation(it: SpineActor) {
        // The pig can finish loading after the arena is gone; in that case nothing is added.
        if (village.isDisposed) {
            return
        }
        village.root.addChild(pigActor)
        val sp = pigActor.spine
        sp.setPlaying(true)
        var j = 0
        // At j = 0 the idle replaces track 0; at j = 1 and 2 it is queued, so idle plays three
        // times before the wave.
        while (j < 3) {
            sp.setAnimation(0, "sled/idle", false, j > 0)
            ++j
        }
        sp.setAnimation(0, "sled/wave", false, true)
        sp.setAnimation(0, "sled/idle", true, true)
    }

    override fun onActionsDone() {
        addAction(StopScript())
    }

    override fun onEnter() {
        super.onEnter()
        pigActor.loadAsync({ playSledAnimation(it) })
    }

    /**
     * Ignores angle and side, so every heading uses the one sled walk animation.
     */
    override fun getAnimationName(angle: Float, isFront: Boolean): String {
        return this.walkAnimations.get(0)
    }

    override fun onExit() {
        pigActor.unload()
        // Besides unloading the pig, the pig skeleton is detached from its slot once attached.
        if (actor.getAttachedActors().containsKey("pig")) actor.removeSkeletonFromSlot("pig")
    }

    override fun onStart() {
        actor.setSpeedFunction { t, f -> getWalkSpeed(t, f) }
        stopActor()
        // Type 0 starts at x 0, 35 units to the left, facing direction 2, moving with offset (100,
        // 0) and frame 22. Type 1 starts at viewport side 2, 35 units to the right, facing
        // direction 1, moving with offset (-100, 0) and frame 24.
        val type = random.nextInt(2)
        when (type) {
            0 -> {
                val target = Vector2(0f, 0f)
                var iter = 0
                // Repeated so that the depth and the screen position settle on each other
                while (iter < 5) {
                    val local = nav.toLandscape(Vector2(renderActor.worldX, renderActor.worldZ))
                    val z = local.toArray().get(1)
                    renderActor.setWorldZ(z)
                    val loc2 = target
                    val l2 = loc2.toArray().get(0)
                    actor.setWorldX(l2)
                    ++iter
                }
                val view = renderActor
                view.setWorldX(view.worldX - 35f)
                setActorDirection(2)
                addAction(MoveBehavior(this.frameNumbers.last(), Vector2(100, 0), true))
            }
            1 -> {
                val target = Vector2(actor.getViewportSideWorldX(2), 0f)
                var iter = 0
                while (iter < 5) {
                    val local = nav.toLandscape(Vector2(renderActor.worldX, renderActor.worldZ))
                    val z = local.toArray().get(1)
                    renderActor.setWorldZ(z)
                    val loc2 = target
                    val l2 = loc2.toArray().get(0)
                    actor.setWorldX(l2)
                    ++iter
                }
                val view = renderActor
                view.setWorldX(view.worldX + 35f)
                setActorDirection(1)
                addAction(MoveBehavior(this.frameNumbers.first(), Vector2(-100, 0), true))
            }
            else -> {
                throw Exception("Unknown start type: $type")
            }
        }
        // Either sign with even odds; it is passed as the scale argument of the attachment below.
        val flip_x: Float
        if (Random.nextFloat() < 0.5f) {
            flip_x = 1f
        } else {
            flip_x = -1f
        }
        // Attaches the actor named pig at slot and bone sled, with mass 1 and x -5, keeping the
        // slot. onExit detaches it only if pig is among the attached actors.
        spineActor.addPendingAttachment(
            "sled",
            "sled",
            1f,
            flip_x,
            0f,
            0f,
            0f,
            -5f,
            0f,
            0f,
            false,
            "pig"
        )
        spineObject.setSlotColorTransform("wite", createColorTransform(1f))
        spineObject.setUseCulling(false)
    }

    companion object {
    }

    private fun addAction(action: Action) = enqueueCommand(action)
}

// The spellings this file uses for members written under other names.
private fun SpineObject.setAnimation(track: Int, name: String, loop: Boolean, queued: Boolean) = if (queued) state.addAnimation(track, name, loop, 0f) else setAnimation(track, name, loop)
/**
 * Forwards to attachSkeleton with the same arguments in the same order.
 */
private fun SpineActor.addPendingAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) = attachSkeleton(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actorName)
private val GrandpaBaseScene.scene get() = sceneState
