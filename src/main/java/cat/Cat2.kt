package cat

import animal.script.ScriptDog
import kotlin.math.exp
import kotlin.random.Random

/**
 * Base for all cat scripts. Every cat is drawn at scale 2, and the display actor must be a Cat for
 * the cat property to work.
 */
abstract class CatScript : ScriptDog("cat") {
    private var fadeTimer = 0f
    private var lerpStartZ = 0f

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
}
