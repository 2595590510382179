/*
 * Runs a two-actor photo session in which grandpa shoots and grandma poses, then both finish after
 * a per-instance number of rounds drawn from nextInt(10, 20). prepare draws the shooting direction
 * and walk zone. GrandmaRole and GrandpaRole read these values to place each actor, and each role
 * creates an action that joins the session or falls back and stops. Each round, randomizeAnims
 * stores the shoot, pose and pause animation names. thinkingA and thinkingB then queue them,
 * taking turns on the shared step counter, and SyncAction lines up the two sides' queues.
 * FlashAnimation lights both actors on animation events, and onBeforeFinish switches that light
 * off.
 */
package app.cats

import anim.AnimationNames
import app.actor.SpineActor
import app.grandma.scripts.Actor
import app.grandma.scripts.GrandmaScript
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseScene
import app.scene.walk.WalkMap.Zone as WalkLocation
import config.AppConfig
import movement.AnimationAction
import movement.StopScript as FinishAction
import movement.SyncAction
import random.RandomSource
import script.Action
import script.ScriptWrapper as ActionSequence
import util.ItemUtil
import util.RandomUtil.pick as pickRandom
import util.WeightedRandom
import village.Person
import village.SceneRootImpl
import village.ScriptSpineActor

class GrandpaPhotoScript(grandpa: GrandpaActor, grandma: Actor) : VillageBaseScene(grandpa, grandma) {
    val grandpaActor = grandpa
    val grandmaActor = grandma
    /**
     * Activity id that both photo actions test on themselves and on the partner, and compare
     * against the partner's goingActivity.
     */
    val photoPrefix = "photo"

    companion object {
        /**
         * randomizeAnims indexes entries 3 and 4 of this list directly, so it must hold at least
         * five names.
         */
        private val poseAnimNames = AnimationNames.build("photo/pose_", 6, 1)
        private val pauseAnimNames = AnimationNames.build("photo/pause_", 4, 1)
        private val sweatAnimNames = arrayOf("mini_scene/sweat")
    }

    /**
     * After prepare this is 1 or 2. Grandpa faces this direction and grandma faces its opposite.
     */
    var shootMode: Int = 2
        private set
    private var locationType: WalkLocation = WalkLocation.ROAD
    /**
     * Stays true once set, so the fatality animation can appear at most once per session.
     */
    private var fatalityShown = false

    /**
     * animNamePause is assigned only in rounds where pauseChosen is true, and both think methods
     * read it only under that flag. In other rounds it keeps an earlier value.
     */
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String
    /**
     * Rounds run until round reaches this value. Both sides then queue their ending in the same
     * call.
     */
    private val threshold = RandomSource.DefaultRandom.nextInt(10, 20)

    private var pauseChosen = false
    /**
     * Spot id shared by both roles. TREE maps to 51, and ROAD or any other zone maps to 0.
     */
    private val locationSpot: Int
        get() = when (locationType) {
            WalkLocation.ROAD -> 0
            WalkLocation.TREE -> 51
            else -> 0
        }

    /**
     * Must run before GrandmaRole or GrandpaRole is built, because their init blocks
     * read shootMode and locationSpot.
     */
    fun prepare() {
        shootMode = if (RandomSource.DefaultRandom.nextBoolean()) 1 else 2
        locationType = WeightedRandom(
            0.5f to WalkLocation.ROAD,
            0.4f to WalkLocation.TREE
        ).next()

        // The random draws above still happen in debug builds and are then overwritten with ROAD
        // and mode 1.
        if (AppConfig.debug) {
            locationType = WalkLocation.ROAD
            shootMode = 1
        }
    }

    /**
     * Clears the light on both actors so a session that ends between flash_on and flash_off leaves
     * neither one lit.
     */
    override fun onBeforeFinish() {
        grandpaActor.setLightMode(false)
        grandmaActor.setLightMode(false)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaBaseScene)
        // Grandpa acts on odd steps, grandma on even ones
        if (step % 2 == 0) {
            return
        }
        // Makes step even, which hands the next turn to thinkingB.
        step++
        if (round == 0) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation("photo/start")
        } else if (round >= threshold) {
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation("photo/end")
            s.addPlayAnimation(pickRandom(sweatAnimNames))
            s.addCallbackNow {
                s.actor.resetTracks()
                s.done()
            }
        } else {
            // The pause plays before the shot and is the same name grandma plays, so both sides
            // pause together.
            if (pauseChosen) {
                s.enqueueCommand(SyncAction())
                s.addPlayAnimation(animNamePause)
            }
            s.enqueueCommand(SyncAction())
            s.enqueueCommand(FlashAnimation(animNameShoot))
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        if (step % 2 != 0) {
            return
        }
        step++
        if (round == 0) {
            // In round 0 grandma only syncs, waiting while grandpa plays photo/start.
            s.enqueueCommand(SyncAction())
        } else if (round >= threshold) {
            // Grandma's ending is the three-part happy dance: start, default and end, followed by
            // the same track reset and done.
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation("dance/happy/start")
            s.addPlayAnimation("dance/happy/default")
            s.addPlayAnimation("dance/happy/end")
            s.addCallbackNow {
                s.actor.resetTracks()
                s.done()
            }
        } else {
            if (pauseChosen) {
                s.enqueueCommand(SyncAction())
                s.addPlayAnimation(animNamePause)
            }
            s.enqueueCommand(SyncAction())
            s.addPlayAnimation(animNamePose)
        }
    }

    override fun randomizeAnims() {
        // Pauses are possible only from round 2 onward, with a 50% chance. In rounds 0 and 1
        // pauseChosen is always false.
        pauseChosen = round > 1 && RandomSource.DefaultRandom.nextFloat() < 0.5f
        var pauseIndex = -1
        if (pauseChosen) {
            pauseIndex = RandomSource.DefaultRandom.nextInt(pauseAnimNames.size)
            animNamePause = pauseAnimNames[pauseIndex]
        }
        // Shoot and pose are drawn separately, so grandpa's shot and grandma's pose can be
        // different entries.
        animNameShoot = pickRandom(poseAnimNames)
        animNamePose = pickRandom(poseAnimNames)
        // Pause index 3 restricts grandma's pose to entry 3 or 4. For example, pauseIndex 3 with
        // nextBoolean false gives poseAnimNames[4].
        if (pauseIndex == 3) {
            animNamePose = poseAnimNames[if (RandomSource.DefaultRandom.nextBoolean()) 3 else 4]
        }

        // Each round has a 10% chance until it first fires. It replaces both shoot and pose, so
        // both actors play photo/fatality in that round.
        if (!fatalityShown && RandomSource.DefaultRandom.nextFloat() < 0.1f) {
            fatalityShown = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    /**
     * Inner class so that its event handler can reach both actors of the enclosing session.
     */
    inner class FlashAnimation(private val animName: String) : AnimationAction(animName) {
        private var flashOn = false

        init {
            setEventListener { name ->
                if (name == "flash_on") {
                    setFlash(true)
                } else if (name == "flash_off") {
                    setFlash(false)
                }
            }
        }

        private fun setFlash(v: Boolean) {
            // Ignores repeated events, so each actor's light mode changes only when the flash
            // state actually flips.
            if (flashOn == v) {
                return
            }
            flashOn = v
            grandpaActor.setLightMode(v)
            grandmaActor.setLightMode(v)

        }
    }

    inner class GrandmaRole : Person() {
        init {
            // Grandma faces grandpa and stands 200 units along shootMode's sign, so the spot is
            // shared but the positions differ.
            setDirection(ItemUtil.flipDirection(shootMode))
            setSpotId(locationSpot)
            setWorldX(200 * ItemUtil.directionSign(shootMode))
            setExclusive(true)
        }

        override fun createAction(): Action {
            return GrandmaPhotoAction(this@GrandpaPhotoScript)
        }
    }

    inner class GrandpaRole : Person() {
        init {
            // Grandpa stays at the spot's default x and faces shootMode.
            setSpotId(locationSpot)
            setDirection(shootMode)
            setExclusive(true)
        }

        override fun createAction(): Action {
            return GrandpaPhotoAction(this@GrandpaPhotoScript)
        }
    }

    class GrandpaPhotoAction(private val script: GrandpaPhotoScript) : GrandpaBaseScene(id = "grandpa-photo") {
        override fun shouldSkipAnimation(baseAnim: String): Boolean  = false

        override fun onUpdate() {
            // && short-circuits: if this actor cannot enter, grandma's tryEnter is never called.
            // When either fails, this action falls back to an async SceneRootImpl sequence and
            // finishes.
            if (human.tryEnter(script.photoPrefix) && script.grandmaActor.tryEnter(script.photoPrefix)) {
                // If grandma's goingActivity already equals the prefix, grandpa only plays
                // scratch_head this update. Otherwise a callback sets this session as his scene.
                if (script.grandmaActor.sceneName() == script.photoPrefix) {
                    addPlayAnimation("mini_scene/scratch_head")
                } else {
                    addCallbackNow {
                        joinScene(script)
                    }
                }
                return
            }
            val root = SceneRootImpl()
            root.setAsync(true)
            pushSequence(ActionSequence(root))
            enqueueCommand(FinishAction())
        }

        override fun onStop() {
            grandpa.leave()
        }
    }

    class GrandmaPhotoAction(private val script: GrandpaPhotoScript) : GrandmaScript(name = "grandma-photo") {
        override fun matchesBaseAnim(baseAnim: String): Boolean = false

        override fun onUpdate() {
            // Unlike grandpa, grandma never joins the session here. She only idles once grandpa's
            // goingActivity equals the prefix.
            if (human.tryEnter(script.photoPrefix) && script.grandpaActor.tryEnter(script.photoPrefix)) {
                if (script.grandpaActor.sceneName() == script.photoPrefix) {
                    addPlayAnimation("idle/0")
                }
                return
            }
            val root = SceneRootImpl()
            root.setAsync(true)
            pushSequence(ActionSequence(root))
            enqueueCommand(FinishAction())
        }

        override fun onStop() {
            human.leave()
        }
    }
}

/**
 * These private extensions only forward to one member each of the shown types under the names used
 * above.
 */
private fun ItemUtil.flipDirection(direction: Int): Int = opposite(direction)

private fun AnimationAction.setEventListener(callback: (String) -> Unit) = setEventCallback(callback)

private val ScriptSpineActor.human: SpineActor get() = actor

private fun ScriptSpineActor.joinScene(scene: ScriptPairSync) = setScene(scene)

private fun ScriptSpineActor.pushSequence(script: Action) = runScript(script)

// A side is done with the session: its actor's activity ends, as in the other pair scenes, and the
// pair no longer thinks for it.
private fun ScriptSpineActor.done() {
    actor.finishActivity()
    extractAI()
}

private fun SpineActor.tryEnter(id: String): Boolean = isActivity(id)

private fun SpineActor.sceneName(): String? = goingActivity

private fun SpineActor.leave() = finishActivity()

private fun SpineActor.resetTracks() = clearTracks2()

private fun SceneRootImpl.setAsync(enabled: Boolean) = setEnabled(enabled)
