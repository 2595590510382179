/*
 * Runs grandpa's idle loop: a random wait, one randomly chosen activity, then another wait.
 * scheduleWander sets scheduled and queues a delay. The next onUpdate that sees the flag clears it
 * and calls startChoosing, which sometimes hands off to a horse pose and otherwise runs
 * chooseAction. chooseAction tries a chain of rare special cases (visitors, pig, dog activities)
 * before a weighted draw from a freshly built set of activity scripts. Delays and chosen
 * activities go onto the same command queue.
 */
package app.grandpa

import script.Action
import config.AppConfig
import script.DelayActions
import script.ScriptWrapper
import activity.GrandpaWalkScript
import app.cats.PlayDogStickScript
import app.cats.DogEatsSausage
import app.scene.walk.WalkMap
import yo.nativeland.village.ActivityResult
import village.SceneRootImpl
import rs.core.p
import util.WeightedRandom
import grandpa.ScriptDuck
import grandpa.ScriptKite
import grandpa.ScriptSki
import grandpa.ScriptSnowman
import grandpa.ScriptSpade
import grandpa.ScriptThinking
import grandpa.ScriptTree
import grandpa.ScriptWorkout
import app.horse.Horse
import app.village.DogActor
import kotlin.random.Random
import app.actor.SpineActor
import village.ScriptSpineActor

class GrandpaWanderScript : GrandpaBaseScene("grandpaWander") {
    /**
     * True while a wait queued by scheduleWander is pending. onUpdate uses it to tell the end of a
     * wait from any other update.
     */
    private var scheduled: Boolean = false

    /**
     * Read through the village on each access rather than kept.
     */
    private val dog: DogActor
        get() = village.getDog()
    private val horse: Horse
        get() = village.getHorse()

    /** A fresh task list for each draw: a scene that has run once cannot start again. */
    private fun getScripts(): Array<DelayActions> {
        return createScripts(this)
    }

    /**
     * Every activity offered to grandpa while he wanders is refused.
     */
    override fun rejectActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    override fun onPrepare() {
        // While actors are paused nothing is scheduled, so the loop does not start from onPrepare.
        if (!AppConfig.pauseFlag.value) {
            scheduleWander()
        }
    }

    override fun onUpdate() {
        // The scheduled pause is over, pick what to do next
        if (scheduled) {
            scheduled = false
            startChoosing()
            return
        }
        // When not interacting, grandpa just waits again. While interacting, a looping scene root
        // runs as a child.
        if (!grandpa.isInteracting()) {
            scheduleWander()
        } else {
            startChild(ScriptWrapper(SceneRootImpl().apply { setLooping(true) }))
        }
    }

    override fun onLoad() {}

    override fun onSetup() {}

    private fun startChoosing() {
        // With 5% odds, and only when the horse has no script ready, the horse plays a random
        // pose. Its callback starts a new GrandpaWanderScript on grandpa and skips the wait
        // through restartWander, unless the pose was cancelled or grandpa is disposed.
        if (Random.nextFloat() < 0.05f && !horse.isScriptReady()) {
            horse.queueRunScript(horse.randomPose()) {
                if (!it.cancelled && !grandpa.isDisposed()) {
                    val wander = GrandpaWanderScript()
                    grandpa.runScript(wander)
                    wander.restartWander()
                }
            }
        } else {
            chooseAction()
        }
    }

    private fun chooseAction() {
        // A skipped animation state or a pause just restarts the wait.
        if (grandpa.getState().isSkipAnimation() || grandpa.isPaused()) {
            scheduleWander()
            return
        }
        controller.clear()
        // Each branch draws its own number, so the odds stack. With every side condition met, the
        // weighted pick is reached with about 0.95 × 0.9 × 0.98^5 ≈ 0.77. Because &&
        // short-circuits, a try function runs only after its own draw passes. When it returns
        // true, its empty branch ends the chain, since the function has already queued its
        // approach.
        if (Random.nextFloat() < 0.05f && !village.getVisitor().isVisible()) {
            village.showVisitor()
        } else if (Random.nextFloat() < 0.1f && !village.getVisitor().isVisible() && season == "winter") {
            village.showWinterVisitor()
        } else if (Random.nextFloat() < 0.02f && grandpa.isWinterSled()) {
            addScript(grandpa.getPigActor())
        } else if (Random.nextFloat() < 0.02f && !hayStack.isEmpty()) {
            addScript(PigSleddingScene())
        } else if (Random.nextFloat() < 0.02f && tryStartStickScript()) {
        } else if (Random.nextFloat() < 0.02f && tryStartSausageScript()) {
        } else if (Random.nextFloat() < 0.02f && tryStartWalkScript()) {
        } else {
            val pickRandomScript = pickRandomScript()
            // A null pick starts another wait instead of queuing nothing.
            if (pickRandomScript == null) {
                scheduleWander()
                return
            }

            p("Grandpa next script randomised id=" + pickRandomScript.id)
            addScript(pickRandomScript)
        }
    }

    private fun pickRandomScript(): DelayActions? {
        // Only scripts whose isAvailable is true enter the draw, each weighted by its
        // getRandomWeight.
        val availableScripts = getScripts().filter { it.isAvailable() }
        val scriptsArray: Array<Pair<Float, DelayActions>> =
            availableScripts.map { Pair(it.getRandomWeight(), it) }.toTypedArray()
        return WeightedRandom(*scriptsArray).choose()
    }

    private fun tryStartStickScript(): Boolean {
        // Odds by dog zone: ROAD always, TREE 80%, BACKYARD 10%, any other zone never. Grandpa's
        // current script is set before the reachability check. Only a reachable start point leads
        // to a target, an approach and true, and the approach's done callback clears both target
        // and current script. This is the only one of the three try functions that calls attach.
        return if (dog.levelId == WalkMap.Zone.ROAD || (dog.levelId == WalkMap.Zone.TREE && Random.nextFloat() < 0.8f) || (dog.levelId == WalkMap.Zone.BACKYARD && Random.nextFloat() < 0.1f)) {
            val playDogStickScript = PlayDogStickScript(grandpa, dog)
            playDogStickScript.prepare()
            grandpa.setCurrentScript(playDogStickScript)
            if (dog.isReachable(playDogStickScript.startPoint)) {
                grandpa.setTarget(playDogStickScript.startPoint)
                playDogStickScript.attach()
                addApproach(ScriptWrapper(playDogStickScript.ApproachScript())) {
                    grandpa.clearTarget()
                    grandpa.setCurrentScript(null)
                }
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun tryStartSausageScript(): Boolean {
        // Runs only when the dog is on ROAD; the steps after that match tryStartStickScript,
        // without attach.
        return if (dog.levelId == WalkMap.Zone.ROAD) {
            val grandpaFeedActivity = DogEatsSausage(grandpa, dog)
            grandpaFeedActivity.prepare()
            grandpa.setCurrentScript(grandpaFeedActivity)
            if (dog.isReachable(grandpaFeedActivity.startPoint)) {
                grandpa.setTarget(grandpaFeedActivity.startPoint)
                addApproach(ScriptWrapper(grandpaFeedActivity.ApproachScript())) {
                    grandpa.clearTarget()
                    grandpa.setCurrentScript(null)
                }
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun tryStartWalkScript(): Boolean {
        // ROAD and TREE always qualify, BENCH with 80% odds and BACKYARD with 10%.
        return if (dog.levelId == WalkMap.Zone.ROAD || dog.levelId == WalkMap.Zone.TREE || (dog.levelId == WalkMap.Zone.BENCH && Random.nextFloat() < 0.8f) || (dog.levelId == WalkMap.Zone.BACKYARD && Random.nextFloat() < 0.1f)) {
            val grandpaWalkScript = GrandpaWalkScript(grandpa, dog)
            grandpaWalkScript.prepare()
            grandpa.setCurrentScript(grandpaWalkScript)
            if (dog.isReachable(grandpaWalkScript.startPoint)) {
                grandpa.setTarget(grandpaWalkScript.startPoint)
                addApproach(ScriptWrapper(grandpaWalkScript.ApproachScript())) {
                    grandpa.clearTarget()
                    grandpa.setCurrentScript(null)
                }
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun scheduleWander() {
        // The wait is drawn uniformly between 20000 and 30000 inclusive. With debug on it is
        // always 1000.
        val defaultDelay = LongRange(20000L, 30000L)
        val delay = if (AppConfig.debug) LongRange(1000L, 1000L) else defaultDelay
        // The flag is set before the delay is queued, so the onUpdate after the delay starts
        // choosing.
        scheduled = true
        addDelay(delay.random(Random))
    }

    /**
     * Starts choosing at once without a wait, as the horse hand-off needs.
     */
    fun restartWander() {
        startChoosing()
    }

    companion object {
        /**
         * Builds 29 new scripts per call, each attached to the wander script's actor. The artist
         * variant is drawn with nextInt(2) on every build, so each draw may offer either painting.
         */
        private fun createScripts(wander: GrandpaWanderScript): Array<DelayActions> {
            val scripts = arrayOf<DelayActions>(
                ScriptWorkout(0),
                ScriptWorkout(1),
                ScriptWorkout(2),
                CoffeeScene(),
                BenchScene(0),
                BenchScene(3),
                BenchScene(1),
                BenchScene(2),
                WoodcutterScene(),
                GrandpaMowScene(),
                GrandpaWellScript(),
                PigPursuitScene(),
                SunbatheBehavior(),
                GrandpaShamanScene(),
                WinterFishingScene(),
                GrandpaFishing(),
                GrandpaArtistScript(Random.nextInt(2)),
                SwimmingBehavior(),
                RoutineScript(0),
                RoutineScript(3),
                GrandpaMushrooms(),
                GrandpaIceSkatingScene(),
                ScriptKite(),
                ScriptSki(),
                ScriptDuck(),
                ScriptSnowman(),
                ScriptSpade(),
                ScriptThinking(),
                ScriptTree()
            )
            for (script in scripts) {
                script.attachTo(wander.actor)
            }
            return scripts
        }
    }

    private fun addScript(action: Action) = enqueueCommand(action)
}

// The spellings this file uses for members written under other names.
private val AppConfig.pauseFlag get() = actorsPaused
/**
 * season is the actor's locale, which chooseAction compares with winter.
 */
private val ScriptSpineActor.season get() = locale
/**
 * Empty when the village has no hay stack, which blocks the pig sledding branch.
 */
private val GrandpaWanderScript.hayStack get() = listOfNotNull(village.hayStack)
private val DelayActions.id get() = scriptId
private fun DelayActions.attachTo(actor: SpineActor) { host = actor }
private fun GrandpaActor.getState() = state
private fun GrandpaActor.isDisposed() = isDisposed
/**
 * A null visitor counts as not visible.
 */
private fun SpineActor?.isVisible() = this?.isVisible() == true
/**
 * The approach runs through runScript, and onDone receives it when it ends.
 */
private fun ScriptSpineActor.addApproach(script: Action, onDone: (Action) -> Unit) = runScript(script, onDone)
