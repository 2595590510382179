/*
 * Runs a paired swing scene in which grandpa swings on the arena's tree while grandma, attached
 * behind its trunk, pushes. onSetup shows the swing attachments, draws the finish variants and
 * attaches grandma, and onBeforeFinish undoes all three. Both roles stand on one spot and wait
 * until both actors hold the swings activity and the other has arrived. Then thinkingA (grandpa)
 * and thinkingB (grandma) share the step counter: half step 0 plays start, half step 1 switches to
 * mega mode, and from half step 3 both finish, with grandpa's animations also setting the tree's
 * through SwingAnimation.
 */
package app.cats

import app.actor.SpineActor
import app.grandma.scripts.Actor
import app.grandma.scripts.GrandmaScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.scene.walk.WalkMap
import kotlin.random.Random
import movement.AnimationAction
import movement.StopScript as FinishAction
import movement.SyncAction
import script.Action
import script.ScriptWrapper as ActorWrapper
import village.Person
import village.SceneRootImpl
import village.ScriptSpineActor

class GrandpaSwingScene(val grandpa: GrandpaActor, val grandma: Actor) :
    VillageBaseScene(grandpa, grandma) {
    val swingsName = "swings"
    var swingDirection = 1
        private set
    val actor: SpineActor
        get() = arena.tree
    private var treeType = WalkMap.Zone.TREE
    /**
     * Both roles take this same spot and differ only in depth.
     */
    private val swingSpot = 8
    private var atCheckpoint = false

    /**
     * With triggerStep 1 and maxSteps 3, mega mode starts at the second half step and the scene
     * finishes at the fourth.
     */
    private val triggerStep = 1
    private var megaMode = false
    private val maxSteps = 3

    private fun getFinishAnimName(): String {
        return if (megaMode) "swings/finish_mega" else "swings/finish"
    }

    private fun getDefaultAnimName(): String {
        return if (megaMode) "swings/default_mega" else "swings/default"
    }

    /**
     * Replaced in onSetup by a random draw between two variants each, at even odds.
     */
    private var finishAnim = "swings/finish"
    private var finishMegaAnim = "swings/finish_mega"

    override fun onBeforeFinish() {
        actor.spine.setAttachment("swing", "")
        actor.spine.setAttachment("swing2", "")
        // Grandma is detached only if still attached, because finishAndLeave may already have
        // detached her.
        if (actor.hasAttachedActor(grandma)) {
            actor.detachActor(grandma)
        }
    }

    override fun onSetup() {
        actor.spine.setAttachment("swing", "swing")
        actor.spine.setAttachment("swing2", "swing1")
        finishAnim =
            if (Random.nextBoolean()) "swings/finish2" else "swings/finish"
        finishMegaAnim =
            if (Random.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"

        // The attachment is undone either by finishAndLeave on grandma's last step or by
        // onBeforeFinish.
        actor.attachActorToSlot(grandma, "behind_trunk", "behind_trunk")
    }

    private fun finishAndLeave(v: ScriptSpineActor, it: Action) {
        actor.detachActor(grandma)
        v.actor.finishActivity()
        v.extractAI()
    }

    /**
     * Unlike finishAndLeave, this leaves grandma attached, since her own script detaches her.
     */
    private fun finishScene(v: ScriptSpineActor, it: Action) {
        v.actor.finishActivity()
        v.extractAI()
    }

    // Plays the override animation on the tree if one is set, else the action's own one.
    inner class SwingAnimation(private val animName: String) : AnimationAction(animName) {
        /**
         * This override belongs to the animation action alone and is distinct from the scene's
         * finishAnim field.
         */
        private var finishAnim: String? = null

        fun setFinishAnim(u: String?) {
            finishAnim = u
        }

        override fun begin() {
            super.begin()
            this@GrandpaSwingScene.actor.spine.setAnimation(finishAnim ?: animName)
        }
    }

    /**
     * Each actor's tick adds one to the counter, so values 0 and 1 give half step 0 (start), 2 and
     * 3 give half step 1 (default_to_mega), 4 and 5 play default_mega, and 6 and 7 reach maxSteps
     * and finish.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)
        setStep(currentStep + 1)
        if (halfStep == 0) {
            s.enqueueCommand(SyncAction())
            s.enqueueCommand(SwingAnimation("swings/start"))
        } else if (halfStep >= maxSteps) {
            s.enqueueCommand(SyncAction())
            if (megaMode) {
                s.enqueueCommand(SwingAnimation(finishMegaAnim))
            } else {
                // Grandpa plays the drawn finish variant while the tree always plays
                // swings/finish.
                val animation = SwingAnimation(finishAnim)
                animation.setFinishAnim("swings/finish")
                s.enqueueCommand(animation)
            }
            s.addCallbackNow { a -> finishScene(s, a) }
        } else if (atCheckpoint) {
            s.enqueueCommand(SyncAction())
            s.enqueueCommand(SwingAnimation("swings/default_to_mega"))
        } else {
            s.enqueueCommand(SyncAction())
            s.enqueueCommand(SwingAnimation(getDefaultAnimName()))
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        setStep(currentStep + 1)
        if (halfStep == 0) {
            s.enqueueCommand(SyncAction())
            s.addCallbackNow { a -> noopFinish(a) }
            s.addPlayAnimation("swings/start")
        } else if (halfStep >= maxSteps) {
            s.enqueueCommand(SyncAction())
            // Outside mega mode, getFinishAnimName gives swings/finish, not the drawn finishAnim.
            s.addPlayAnimation(if (megaMode) finishMegaAnim else getFinishAnimName())
            s.addCallbackNow { a -> finishAndLeave(s, a) }
        } else if (atCheckpoint) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation("swings/default_to_mega")
        } else {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation(getDefaultAnimName())
        }
    }

    // At the trigger step the swinging switches to mega mode for the rest of the scene.
    override fun onStep() {
        // Only even counter values reach this, so the flag holds for both actors' ticks of half
        // step 1 and is false again on half step 2.
        atCheckpoint = triggerStep != -1 && halfStep == triggerStep
        if (atCheckpoint) {
            // Throws IllegalStateException if the trigger would come at or after the finishing
            // step.
            check(triggerStep < maxSteps)
            megaMode = true
        }
    }

    private fun noopFinish(it: Action) {
    }

    inner class GrandmaRole : Person() {
        init {
            // swingDirection is read once, when the role is built.
            setDirection(swingDirection)
            setSpotId(swingSpot)
            setWorldZ(-1f)
            setExclusive(true)
        }

        override fun createState(): Action {
            return PushSwingState(this@GrandpaSwingScene)
        }

        inner class PushSwingState(private val scene: GrandpaSwingScene) : GrandmaScript("go") {

            /**
             * While grandpa's going activity is still swings, grandma idles; if either actor has
             * left the swings activity, she runs an enabled scene root and stops.
             */
            override fun onThink() {
                if (owner.isActivity(scene.swingsName) && scene.grandpa.isActivity(
                        scene.swingsName
                    )
                ) {
                    if (scene.grandpa.goingActivity == scene.swingsName) {
                        addPlayAnimation("idle/0")
                    }
                } else {
                    val root = SceneRootImpl()
                    root.setEnabled(true)
                    addStep(ActorWrapper(root))
                    enqueueCommand(FinishAction())
                }
            }

            override fun onStop() {
                owner.stop()
            }

            override fun shouldSkipAnimation(baseAnim: String): Boolean {
                return false
            }
        }
    }

    inner class GrandpaRole : Person() {
        init {
            setSpotId(swingSpot)
            setWorldZ(1f)
            setDirection(swingDirection)
            setExclusive(true)
        }

        override fun createState(): Action {
            return SwingWaitState(this@GrandpaSwingScene)
        }

        inner class SwingWaitState(private val scene: GrandpaSwingScene) :
            GrandpaBaseScene("grandpa_swings") {
            private fun finishWaiting(scene: GrandpaSwingScene, it: Action) {
                setScene(scene)
            }

            /**
             * While grandma has not arrived, grandpa scratches his head; once she has, he attaches
             * to the scene. If either actor has left the swings activity, his script stops.
             */
            override fun onUpdate() {
                if (owner.isActivity(scene.swingsName) && scene.grandma.isActivity(
                        scene.swingsName
                    )
                ) {
                    if (scene.grandma.goingActivity == scene.swingsName) {
                        addPlayAnimation("mini_scene/scratch_head")
                    } else {
                        addCallbackNow { a -> finishWaiting(scene, a) }
                    }
                } else {
                    val root = SceneRootImpl()
                    root.setEnabled(true)
                    addStep(ActorWrapper(root))
                    enqueueCommand(FinishAction())
                }
            }

            override fun onStop() {
                owner.stop()
            }

            override fun shouldSkipAnimation(baseAnim: String): Boolean {
                return false
            }
        }
    }

    companion object
}

private fun SpineActor.attachActorToSlot(actor: SpineActor, slotName: String, boneName: String) = attachActor(actor, slotName, boneName)

private val GrandpaBaseScene.owner: GrandpaActor get() = grandpa
