package cat

import animal.script.CatPose
import animal.script.GoToTargetScript
import animal.script.ScriptDog
import app.cats.CatFightScript
import app.scene.walk.WalkMap
import movement.DelayAction
import script.Action
import util.ItemUtil
import util.RandomUtil
import village.Person
import village.SceneRoot
import village.ScriptSpineActor
import yo.nativeland.village.ActivityResult
import kotlin.math.exp
import kotlin.random.Random

/**
 * Base for all cat scripts. Every cat is drawn at scale 2, and the display actor must be a Cat for
 * the cat property to work.
 * It is also the cat's own script: [body] runs when it starts, then the role set with setRole.
 */
open class CatScript(private val body: ((CatScript) -> Unit)? = null) : ScriptDog("cat") {
    private var fadeTimer = 0f
    private var lerpStartZ = 0f
    private var role: Person? = null
    private var idling = false

    init {
        params.setScale(2f)
    }

    override fun onLoad() {
        super.onLoad()
        // Runs after super.onLoad, so it also clears any post-update listeners the parent just
        // registered.
        spineObject.onPostUpdate.removeAll()
    }

    override fun onSetup() {
        super.onSetup()
        // Gives each cat a speed in [0.9, 1.1) so that several cats don't move in lockstep.
        actor.defaultSpeed = 0.9f + Random.nextFloat() * 0.2f
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        val deltaSec = deltaMs * 0.001f
        // The factor compounds per frame, so after one second the gap to lerpStartZ is about 13.5%
        // (e^-2), whatever the frame rate.
        if (fadeTimer > 0) {
            fadeTimer -= deltaSec
            // Exponentially eases the actor's z towards lerpStartZ
            displayActor().worldZ =
                lerpStartZ + (displayActor().worldZ - lerpStartZ) * exp(-deltaSec * 2f)
        }
    }

    /**
     * The first matching rule wins. Leaving the two scene endings always cuts with no blend,
     * whatever comes next.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") return 0.1f
        if (cur == "run/0" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        if (cur == "scene/grandma_pet/end") return 0f
        if (cur == "grandpa/fisher/fishing_busted") return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Throws ClassCastException if the display actor isn't a Cat.
     */
    val cat: Cat
        get() = displayActor() as Cat

    // The cat scripts' own spellings of the script's members.
    fun displayActor() = actor

    fun playAnimation(name: String) = addPlayAnimation(name)

    fun addAnimation(name: String) = addPlayAnimation(name)

    fun playScript(name: String) = addPlayAnimation(name)

    fun playSpeechScript(name: String) = addPlayAnimation(name)

    fun setPose(pose: CatPose) = setAnimationPose(pose)

    fun pushScript(script: Action) = runScript(script)

    // The cat scripts' own names of the script's hooks: onActivate (entering), onRegister and
    // doStart (the start once the queue first runs empty), onUpdateActivity (deciding when the
    // queue is empty), doFinish (stopping) and getActivityMode (the answer to an activity request).
    open fun onActivate() {}

    open fun onRegister() = doStart()

    open fun doStart() {}

    override fun onStart() = onRegister()

    open fun doFinish() {}

    override fun onStop() = doFinish()

    override fun onUpdate() = onUpdateActivity()

    override fun onActivity(id: String): ActivityResult = getActivityMode(id)

    open fun getActivityMode(activityId: String): ActivityResult = super.onActivity(activityId)

    override fun onEnter() {
        onActivate()
        body?.invoke(this)
        val role = role ?: return
        val script = role.createScript()
        (script as? ScriptSpineActor)?.flags = flags
        runScript(script)
    }

    /**
     * The queue is empty: a cat script run inside another one ends, while the cat's own script
     * keeps the cat where it is when it idles and otherwise goes on with the cat's life.
     */
    open fun onUpdateActivity() {
        if (actor.script !== this) {
            onScriptFinished()
            return
        }
        if (idling) {
            enqueueCommand(DelayAction(1000L))
            return
        }
        live()
    }

    /**
     * The cat sits by grandpa while he fishes, drinks the milk grandma has put out, and otherwise
     * sits for an idle or walks to some place on its level.
     */
    private fun live() {
        val cat = cat
        val milk = landscapeContext.milkState
        when {
            runner.isState("fishing") -> runScript(CatFisher())
            milk.hasMilk && milk.amount > 0f -> {
                runScript(GoToTargetScript(SceneRoot(nav.getPoint(2).position.x, cat.levelId)))
                runScript(CatDrinkMilk())
            }
            random.nextFloat() < 0.5f -> runScript(CatIdle())
            else -> {
                val range = cat.getCornerPosition()
                runScript(GoToTargetScript(SceneRoot(RandomUtil.range(range.start, range.end), cat.levelId)))
            }
        }
    }

    /**
     * The cat comes in from beyond the viewport on the side it does not face, on its level (the
     * road while it has none).
     */
    fun enterScene() {
        val cat = cat
        if (cat.levelId == WalkMap.Zone.NONE) cat.levelId = WalkMap.Zone.ROAD
        cat.direction = if (random.nextBoolean()) 1 else 2
        cat.worldX = cat.getOffViewportWorldX(ItemUtil.opposite(cat.direction))
        // Spawned: shown and free to move.
        cat.activate()
    }

    /** Once this script runs, [role]'s script runs on the cat. */
    fun setRole(role: Person) {
        this.role = role
    }

    /** The cat stays where it is instead of going its own way. */
    fun idle() {
        idling = true
    }

    /** The cat waits, idling, for grandma's knitting ("activity_knit") to take it into the clew play. */
    fun playWithClew() {
        actor.setGoingActivity("activity_knit")
        idle()
    }

    /**
     * The cat fights the village's other cat at once, as the fight's first cat: both enter the
     * fight, the other one idling until the fight takes its script over.
     */
    fun runFight() {
        val arena = landscapeContext
        val other = if (actor === arena.cat) arena.cat2 else arena.cat
        val fight = CatFightScript(cat, other)
        for (c in arrayOf(cat, other)) {
            c.setGoingActivity(fight.tag)
            c.enterGoingActivity()
        }
        other.runScript(CatScript { it.idle() })
        interaction = fight
    }
}
