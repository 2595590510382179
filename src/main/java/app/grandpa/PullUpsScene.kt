/*
 * Runs grandpa's pull-up scene on the tree: each onUpdate call queues a full exercise. A weighted
 * roll first queues a few failed starts, except in debug builds. A callback then waits for the
 * tree to load and attaches this scene's actor to the tree's branch slot. The start, a random
 * number of repetitions, the failed rep and the end animations follow, then a callback detaches
 * the actor again and the script is marked finished. onHide also detaches the actor if it is still
 * attached, so a scene hidden mid-exercise leaves nothing on the tree.
 */
package app.grandpa

import app.actor.SpineActor
import config.AppConfig
import script.Action
import movement.AnimationAction
import util.RandomUtil
import util.WeightedRandom
import village.Person
import village.SceneRoot

class PullUpsScene : GrandpaBaseScene("grandpa_pullups") {
    override val sceneRoot: SceneRoot by lazy {
        PullUpBehavior()
    }

    override fun onUpdate() {
        // How many failed starts come before the real one
        val errorSeq = WeightedRandom(arrayOf(
                0.5f to 0,
                0.2f to 1,
                0.1f to 2,
                0.05f to 3
        )).next()
        // A roll of 0 queues no failed start and 3 queues three. Debug builds skip failed starts
        // entirely.
        if (!AppConfig.isDebug && errorSeq >= 0) {
            (0 until errorSeq).forEach {
                this.enqueueCommand(this.AnimAction("pull_up/start_fail"))
            }
        }

        // Added at once, so the branch is attached before the start animation plays.
        this.addCallbackNow { this.registerStartListener(it) }
        this.enqueueCommand(AnimAction("pull_up/start"))

        (0L..RandomUtil.randomLong(2L, 20L)).forEach {
            // The inclusive range queues the repetition n + 1 times for the drawn n.
            this.enqueueCommand(AnimAction("pull_up/default"))
        }

        this.enqueueCommand(AnimAction("pull_up/fail"))
        this.enqueueCommand(AnimAction("pull_up/end"))
        // Detaching is queued after the end animation so the actor stays on the branch until then.
        this.addCallbackNow { this.removeBranch(it) }
        this.onScriptFinished()
    }

    override fun onHide() {
        val actor = this.actorOf()
        // Checked first so hiding after the normal detach does not detach twice.
        if (actor.isInside(this.track)) {
            actor.detachActor(this.track)
        }
    }

    private fun registerStartListener(it: Action) {
        // Attachment waits for the tree to finish loading; the loaded actor passed in is not used
        // by playBranch.
        this.actorOf().loadAsync { this.playBranch(it) }
    }

    /**
     * Attaches the track to the branch slot once the actor is loaded.
     */
    private fun playBranch(actor: SpineActor) {
        val slot = "branch_behind_trunk"
        // Slot and bone share one name; the actor sits 40 units across and 170 up from it.
        this.actorOf().attachActorToSlot(this.track, slot, slot, 40f, 170f)
    }

    private fun removeBranch(it: Action) {
        this.actorOf().detachActor(this.track)
    }

    private fun actorOf(): SpineActor {
        return this.landscapeContext.tree
    }

    private inner class PullUpBehavior() : Person() {

        init {
            // Layer 8, no radius, priority 1 and exclusive, so this behaviour runs alone.
            setZIndex(8)
            setRadius(-1f)
            setPriority(1)
            setExclusive(true)
        }

        override fun getActionListener(): Action {
            return this@PullUpsScene
        }
    }

    inner class AnimAction(animName: String): AnimationAction(animName) {
        private val anim = animName

        override fun begin() {
            super.begin()
            // Each animation also sets the named animation on the tree's own spine after the base
            // action begins.
            actorOf().getSpine().setAnimation(anim)
        }
    }

    companion object {

    }
}

// The spellings this file uses for members written under other names.
private val AppConfig.isDebug get() = debug
private fun RandomUtil.randomLong(from: Long, until: Long) = nextLong(from, until)
private val village.ScriptSpineActor.track get() = actor
private fun SpineActor.isInside(actor: SpineActor) = hasAttachedActor(actor)
private fun SpineActor.attachActorToSlot(actor: SpineActor, slotName: String, boneName: String, offsetX: Float, offsetY: Float) = attachActor(actor, slotName, boneName, offsetX, offsetY)
private fun Person.setZIndex(zIndex: Int) = setLayer(zIndex)
