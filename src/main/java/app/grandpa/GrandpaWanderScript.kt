package app.grandpa

import config.AppConfig
import script.DelayActions
import script.ScriptWrapper
import activity.GrandpaWalkScript
import app.cats.PlayDogStickScript
import app.cats.GrandpaFeedActivity
import village.ActivityResult
import village.SceneRoot
import places.Place
import rs.core.p
import util.WeightedChoice
import app.horse.Horse
import app.village.DogActor
import kotlin.random.Random

/**
 * Idle scene for grandpa. It waits a random pause, then picks one action, either through a chain
 * of chance rolls or through a weighted draw from the task list.
 */
class GrandpaWanderScript : GrandpaBaseScene("grandpaWander") {
    private var scheduled: Boolean = false
    /**
     * Built on first use. The task list and its attachTo calls run once, when the first draw
     * happens, not at construction.
     */
    private val scripts by lazy { createScripts(this) }

    init {
        // Set in init so the flag already holds before the scene can be run.
        isCancellable = false
    }

    private val dog: DogActor
        get() = village.getDog()
    private val location: Horse
        get() = village.getHorse()

    private fun getScripts(): Array<DelayActions> {
        return scripts
    }

    override fun rejectActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    override fun onPrepare() {
        // With the pause flag on, no pause is scheduled here, so choosing waits until
        // scheduleWander or restartWander runs.
        tracker.follow(homePoint)
        if (!AppConfig.pauseFlag.value) {
            scheduleWander()
        }
    }

    override fun onUpdate() {
        // The scheduled pause is over, pick what to do next
        if (scheduled) {
            // Cleared before choosing because chooseAction may schedule again and set the flag
            // back to true.
            scheduled = false
            startChoosing()
            return
        }
        if (!grandpa.isInteracting()) {
            moving = true
        } else {
            startChild(ScriptWrapper(SceneRoot().apply { setLooping(true) }))
        }
    }

    override fun onLoad() {}

    override fun onSetup() {}

    private fun startChoosing() {
        // 5% chance, and only while the horse is not ready. A fresh wander scene replaces this one
        // after the pose, unless the pose was cancelled or grandpa was disposed. This branch
        // schedules nothing on this instance.
        if (Random.nextFloat() < 0.05f && !location.isScriptReady()) {
            location.queueRunScript(location.randomPose()) {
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
        // A skipped animation or a paused grandpa waits another full pause instead of starting
        // anything.
        if (grandpa.getState().isSkipAnimation() || grandpa.isPaused()) {
            scheduleWander()
            return
        }
        runner.stop()
        // Each branch rolls its own number, so later branches only get the misses of earlier ones.
        // With the visitor hidden in winter, the winter visitor fires at about 0.95 × 0.1 = 9.5%.
        if (Random.nextFloat() < 0.05f && !village.getVisitor().isVisible()) {
            village.showVisitor()
        } else if (Random.nextFloat() < 0.1f && !village.getVisitor().isVisible() && season == "winter") {
            village.showWinterVisitor()
        } else if (Random.nextFloat() < 0.02f && grandpa.isWinterSled()) {
            addScript(grandpa.getPigActor())
        } else if (Random.nextFloat() < 0.02f && !hayStack.isEmpty()) {
            addScript(PigSleddingScene())
        } else if (Random.nextFloat() < 0.02f && tryStartSitScript()) {
        } else if (Random.nextFloat() < 0.02f && tryStartTreeScript()) {
        } else if (Random.nextFloat() < 0.02f && tryStartWalkScript()) {
        } else {
            val pickRandomScript = pickRandomScript()
            // No available task gives no draw, so another pause is scheduled.
            if (pickRandomScript == null) {
                scheduleWander()
                return
            }

            p("Grandpa next script randomised id=" + pickRandomScript.id)
            // The same task instances are reused across draws, so each one is attached to the
            // runner and reset again before it is added.
            pickRandomScript.attachTo(runner)
            pickRandomScript.reset()
            addScript(pickRandomScript)
        }
    }

    private fun pickRandomScript(): DelayActions? {
        // Only tasks whose isAvailable is true enter the draw, each weighted by its
        // getRandomWeight.
        val availableScripts = getScripts().filter { it.isAvailable() }
        val scriptsArray: Array<Pair<Float, DelayActions>> =
            availableScripts.map { Pair(it.getRandomWeight(), it) }.toTypedArray()
        return WeightedChoice(*scriptsArray).choose() as DelayActions?
    }

    private fun tryStartSitScript(): Boolean {
        // Odds by dog location: road always, tree 80%, backyard 10%, any other place never.
        // Returns false when the start point is unreachable, so the chain goes on.
        return if (dog.getLocationType() == Place.Type.ROAD || (dog.getLocationType() == Place.Type.TREE && Random.nextFloat() < 0.8f) || (dog.getLocationType() == Place.Type.BACKYARD && Random.nextFloat() < 0.1f)) {
            val playDogStickScript = PlayDogStickScript(grandpa, dog)
            playDogStickScript.prepare()
            grandpa.setCurrentScript(playDogStickScript)
            if (dog.isReachable(playDogStickScript.startPoint)) {
                grandpa.setTarget(playDogStickScript.startPoint)
                playDogStickScript.attach()
                // When the approach ends, grandpa's target and current script are cleared.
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

    private fun tryStartTreeScript(): Boolean {
        // Only when the dog is on the road.
        return if (dog.getLocationType() == Place.Type.ROAD) {
            val grandpaFeedActivity = GrandpaFeedActivity(grandpa, dog)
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
        // Road and tree always, bench 80%, backyard 10%.
        return if (dog.getLocationType() == Place.Type.ROAD || dog.getLocationType() == Place.Type.TREE || (dog.getLocationType() == Place.Type.BENCH && Random.nextFloat() < 0.8f) || (dog.getLocationType() == Place.Type.BACKYARD && Random.nextFloat() < 0.1f)) {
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
        // Pauses are 20–30 s, drawn inclusively. Debug builds use a fixed 1 s. The scheduled flag
        // makes the first onUpdate after the delay start choosing.
        val defaultDelay = LongRange(20000L, 30000L)
        val delay = if (AppConfig.debug) LongRange(1000L, 1000L) else defaultDelay
        scheduled = true
        addDelay(delay.random(Random))
    }

    fun restartWander() {
        startChoosing()
    }

    companion object {
        /**
         * Variants come from the constructor arguments. The artist variant is rolled once per
         * list, as 0 or 1. Every task is attached to the wander scene's actor.
         */
        private fun createScripts(wander: GrandpaWanderScript): Array<DelayActions> {
            val scripts = arrayOf(
                GrandpaTaskOne(0),
                GrandpaTaskOne(1),
                GrandpaTaskOne(2),
                GrandpaTaskTwo(),
                GrandpaTaskThree(0),
                GrandpaTaskThree(3),
                GrandpaTaskThree(1),
                GrandpaTaskThree(2),
                GrandpaTaskFour(),
                GrandpaTaskFive(),
                GrandpaWellScript(),
                GrandpaTaskSix(),
                GrandpaTaskSeven(),
                GrandpaTaskEight(),
                GrandpaTaskNine(),
                GrandpaTaskTen(),
                GrandpaArtistScript(Random.nextInt(2)),
                GrandpaTaskEleven(),
                GrandpaTaskTwelve(0),
                GrandpaTaskTwelve(3),
                GrandpaTaskThirteen(),
                GrandpaTaskFourteen(),
                GrandpaTaskFifteen(),
                GrandpaTaskSixteen(),
                GrandpaTaskSeventeen(),
                GrandpaTaskEighteen(),
                GrandpaTaskNineteen(),
                GrandpaTaskTwenty(),
                GrandpaTaskTwentyOne()
            )
            for (script in scripts) {
                script.attachTo(wander.actor)
            }
            return scripts
        }
    }
}
