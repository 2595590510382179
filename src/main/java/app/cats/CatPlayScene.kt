/*
 * Runs a paired play scene between grandma and a cat at the tree zone. Each role's state waits
 * until both actors hold the play activity and the other one is in place, then joins the scene.
 * From there, thinkingA (grandma) and thinkingB (cat) each advance the shared counter and queue
 * the next synced animation, reading falling and catching flags that onStep sets once per scene
 * step, so both actors take matching branches. The play ends at the random endStep or when a catch
 * starts; in a catch, the cat runs off with a mouth attachment that the scene later clears.
 */
package app.cats

import app.actor.SpineActor
import app.grandma.scripts.Actor
import app.grandma.scripts.GrandmaScript
import app.scene.walk.WalkMap
import animal.script.CatPose
import animal.script.GoToTargetScript
import animal.script.TargetLevelAnimal
import cat.Cat
import cat.CatScript
import geom.Vector2
import kotlin.random.Random
import movement.MoveBehavior as MoveToAction
import movement.StopScript as FinishAction
import movement.SyncAction
import script.Action
import script.ScriptWrapper as ActorWrapper
import util.ItemUtil.directionSign
import util.ItemUtil.opposite as flipDirection
import village.CallbackActor
import village.Person
import village.SceneRootImpl
import village.ScriptSpineActor
import village.cat.action.CatActionTask
import yo.nativeland.village.map.VillageLevel

class CatPlayScene(private val grandma: Actor, private val cat: Cat) :
    VillageBaseScene(grandma, cat) {
    val playAnimName = "cat_play_grandma"
    private var falling = false
    private var catching = false
    /**
     * Drawn once per scene from 4 to 9 inclusive; from that half step on, both actors play their
     * end animation and finish, unless a catch came first.
     */
    private val endStep = Random.nextInt(4, 10)
    private val treeSlot: VillageLevel
        get() = contextBinder.findLevel(WalkMap.Zone.TREE)

    /**
     * Takes the first value of the first root loaded at startIndex and moves 100 units back from
     * it, so a value of 500 gives 400; it is read anew on each access.
     */
    private val startX: Float
        get() = loadStateHolder.get(startIndex).first().values()[0] - 100f

    /**
     * Queues a callback that ends the actor's activity and takes out its AI, so the actor's part
     * stops after the animations queued before it.
     */
    private fun scheduleFinish(v: ScriptSpineActor) {
        v.addCallbackNow { a -> finishPlay(v, a) }
    }

    private fun finishPlay(v: ScriptSpineActor, it: Action) {
        v.actor.finishActivity()
        v.extractAI()
    }

    inner class CatRole :
        TargetLevelAnimal(WalkMap.Zone.TREE) {
        init {
            setStartX(startX)
            setWorldZ(contextBinder.findLevel(levelId).worldZ())
            setDirection(2)
            setExclusive(true)
            setUseDirection(true)
        }

        override fun createState(): CatScript {
            return CatRunState(this@CatPlayScene)
        }

        inner class CatRunState(private val scene: CatPlayScene) : CatScript() {
            override fun onEnter() {
                cat.enterGoingActivityIfAny()
            }

            override fun onStop() {
                cat.stop()
            }

            /**
             * While both actors hold the play activity, the cat does nothing as long as grandma's
             * current activity is already the play, and otherwise finishes setup with a
             * CatActionTask; once either actor has dropped the play activity, this state finishes.
             */
            override fun onUpdate() {
                if (scene.grandma.isActivity(scene.playAnimName) && cat.isActivity(
                        scene.playAnimName
                    )
                ) {
                    if (scene.grandma.activity == scene.playAnimName) return
                    finishSetup(CatActionTask())
                } else {
                    finish()
                }
            }
        }
    }

    inner class GrandmaRole : Person() {
        init {
            setSpotId(startIndex)
            setWorldX(0f)
            val currentLevelRoots = arena.loadStateHolder.get(startIndex)
            val root = currentLevelRoots.first()
            // For example, a tree level depth of 300 and a root value of 120 give 181.
            setWorldZ(treeSlot.worldZ() - root.values()[1] + 1f)
            setDirection(1)
            setExclusive(true)
        }

        override fun createState(): Action {
            return GrandmaCatPlayState(this@CatPlayScene)
        }

        inner class GrandmaCatPlayState(private val scene: CatPlayScene) :
            GrandmaScript("goCatPlay") {
            private fun attachScene(scene: CatPlayScene, it: Action) {
                setScene(scene)
            }

            override fun onStop() {
                grandmaActor.stop()
            }

            private fun getTargetSpot(): Vector2 = resolvePoint(this).let { Vector2(it.first, it.second) }

            /**
             * A cat whose going activity is still the play has not arrived, so grandma walks to
             * her target spot and checks again after a 100 delay; once it has arrived, she waits
             * for the cat's wait target and then attaches to the scene.
             */
            override fun onThink() {
                if (grandmaActor.isActivity(scene.playAnimName) && scene.cat.isActivity(scene.playAnimName)) {
                    if (scene.cat.goingActivity == scene.playAnimName) {
                        enqueueCommand(MoveToAction(getTargetSpot()))
                        addDelay(100)
                    } else {
                        addStep(Action.Wait(scene.cat.waitTarget))
                        addCallbackNow { a -> attachScene(scene, a) }
                    }
                } else {
                    // Either actor has left the play activity, so grandma goes idle, runs an
                    // enabled scene root as a step and stops her script.
                    addPlayAnimation("idle/45")
                    val root = SceneRootImpl()
                    root.setEnabled(true)
                    addStep(ActorWrapper(root))
                    enqueueCommand(FinishAction())
                }
            }

            override fun shouldSkipAnimation(baseAnim: String): Boolean {
                return false
            }
        }
    }

    // Each actor plays the bow animations kept under the other actor's name.
    private fun getBowAnim(m: SpineActor): String {
        // getValue throws NoSuchElementException for any actor name other than these two.
        return mapOf(
            "grandma" to "cat/bow",
            "cat" to "grandma/bow"
        ).getValue(m.requireName())
    }

    /**
     * Clears the mouth slot so the attachment set in startCatch does not stay on the cat after the
     * scene.
     */
    override fun onBeforeFinish() {
        cat.spine.setAttachment("mouth_slot", "")
    }

    /**
     * The checks run in a fixed order: half step 0 always plays start, a catch outranks the end
     * step, and the end step outranks a fall. Every branch after the first syncs with the other
     * actor before its animation.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        val bowAnim = getBowAnim(s.actor)
        // The counter starts at -1, so the first tick in either thinking method sets it to 0 and
        // fires onStep before any flag is read.
        setStep(currentStep + 1)
        if (halfStep == 0) {
            s.addPlayAnimationFromStart(bowAnim + "/start")
        } else if (catching) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation(bowAnim + "/catch")
            scheduleFinish(s)
        } else if (halfStep >= endStep) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation(bowAnim + "/end")
            scheduleFinish(s)
        } else if (falling) {
            s.enqueueCommand(SyncAction())
            // Grandma picks fall or fall_laugh at even odds on each fall, while the cat always
            // plays fall.
            s.addPlayAnimation(
                bowAnim + "/" + if (Random.nextFloat() < 0.5f) "fall" else "fall_laugh"
            )
        } else {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation(bowAnim + "/default")
        }
    }

    /**
     * Follows thinkingA for the cat, but restarts each animation from its first frame. On half
     * step 0 it also stands the cat up, and on a catch it also turns the cat around, sends it off
     * and stops its script.
     */
    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatScript)
        val bowAnim = getBowAnim(s.actor)
        setStep(currentStep + 1)
        if (halfStep == 0) {
            s.changePose(CatPose.STAND)
            s.addPlayAnimationFromStart(bowAnim + "/start")
        } else if (catching) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimationFromStart(bowAnim + "/catch")
            // startCatch runs as a queued callback and the cat runs off; then the finish callback
            // and FinishAction end its part.
            s.addCallbackNow { startCatch(s, it) }
            scheduleFinish(s)
            s.enqueueCommand(FinishAction())
        } else if (halfStep >= endStep) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimationFromStart(bowAnim + "/end")
            scheduleFinish(s)
        } else if (falling) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimationFromStart(bowAnim + "/fall")
        } else {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimationFromStart(bowAnim + "/default")
        }
    }

    // The cat turns around, takes the item in its mouth and runs off.
    private fun startCatch(v: ScriptSpineActor, it: Action) {
        cat.trackNames[0] = ""
        cat.direction = flipDirection(cat.direction)
        cat.setPose(CatPose.STAND)
        // The cat is moved 150 units from startX toward its new facing, so with startX 400 and a
        // sign of -1 it lands at 250.
        cat.worldX = startX + directionSign(cat.direction) * 150f
        cat.spine.setAttachment("mouth_slot", "knite_1")
        val callbackActor = CallbackActor(
            cat
        ) { playCatch(it) }
        // The CallbackActor wraps the cat so that playCatch is called with it, which empties the
        // mouth slot again; the run motion is used on the way.
        val task = GoToTargetScript(callbackActor)
        task.setMotion("run")
        v.addScript(task)
    }

    private fun playCatch(s: ScriptSpineActor) {
        s.addCallbackNow { stopMouth(it) }
    }

    private fun stopMouth(it: Action) {
        cat.spine.setAttachment("mouth_slot", "")
    }

    // After step 3 the cat may catch; otherwise grandma may fall this step.
    override fun onStep() {
        // Only an even counter value reaches this, so both actors see the same flags within one
        // step. A 10% draw from half step 4 sets catching for good and skips the fall draw;
        // otherwise falling is drawn anew at 20%, so a fall lasts one step.
        if (halfStep > 3 && Random.nextFloat() < 0.1f) {
            catching = true
            return
        }
        falling = Random.nextFloat() < 0.2f
    }

    companion object {
        /**
         * This is the first loaded level, and it also serves as grandma's spot in the play.
         */
        private val startIndex = 0
    }
}

private fun Person.setStartX(x: Float) = setWorldX(x)

// The cat's role starts where the cat has come to play: the activity it was going to becomes its
// own, which tells grandma that it has arrived.
private fun SpineActor.enterGoingActivityIfAny() {
    if (goingActivity != null) enterGoingActivity()
}

private fun CatScript.changePose(pose: CatPose) = setAnimationPose(pose)

private fun Cat.setPose(pose: CatPose) {
    this.pose = pose
}

/** Runs [script] next, ahead of what is queued after the running action. */
private fun ScriptSpineActor.addScript(script: Action) = controller.addNext(script)
