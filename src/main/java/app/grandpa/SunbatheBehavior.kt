/*
 * Runs grandpa's sunbathing scene: when the weather allows, he lies at a randomly chosen spot near
 * the nav graph and cycles weighted idle and rotation clips until rain or a time limit ends it.
 * onStart queues the start clip and subscribes to "rain", and onEvent sets the raining flag that
 * the next updateAnimation call reads before queuing the closing clips and finishing the script.
 * The lazily built SunbatheSpot is the host the animations play on, and unregisterEvents undoes
 * the subscription and clears the variant that applyRandomVariant chose.
 */
package app.grandpa

import village.Person
import movement.AnimationAction
import util.WeightedRandom as WeightedPicker
import geom.Vector2
import kotlin.random.Random
import scripting.Script
import script.Action
import events.EventBus
import app.actor.SpineActor
import navigation.NavGraph
import village.ScriptSpineActor

class SunbatheBehavior() : GrandpaBaseScene("grandpa_sunbathe"), EventBus.EventListener {
    /**
     * Set by the rain event and never cleared here, so once true every later updateAnimation call
     * ends the scene.
     */
    private var raining: Boolean = false

    /**
     * Playback rate for each clip listed in sunbatheAnimations; other names fall through to the
     * base rate.
     */
    private val slowSpeedFactor = 0.75f
    private val sunbatheAnimations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2",
    )
    /**
     * Built on first access, which draws its random spot once; every later getAnimationHost call
     * returns that same instance.
     */
    private val sunbatheSpot: Person by lazy { SunbatheSpot() }

    override fun isAvailable(): Boolean {
        // All three must hold: 16 degrees with the sun at 20 passes, while a sun elevation of
        // exactly 15 fails.
        return !isPrecipitating && landscape.context.weather.temperature >= 16f && landscape.context.light.sunElevation > 15
    }

    override fun applyRandomVariant() {
        getGrandpa().setVariant(GrandpaBaseScene.getVariants().random(Random))
    }

    override fun getAnimationHost(): Person {
        return sunbatheSpot
    }

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        // These three clips are never skipped, whatever the base rule decides for them.
        if (setOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2").contains(baseAnim)) {
            return false
        }
        return super.shouldSkipAnimation(baseAnim)
    }

    override fun updateAnimation() {
        // True when track 0 is playing idle_stomach or rotation; from those poses only
        // idle_stomach or rotation2 are queued next.
        val idleChange = setOf(
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
        ).contains(actor.getAnimationNames()[0])
        // Ends after rain or 120 seconds: at 130 s with track 0 on idle_stomach he queues
        // rotation2, then end, then finishes the script.
        if (raining || getElapsedTime() > 120f) {
            if (idleChange) {
                queueAction(AnimationAction("sunbathe/rotation2"))
            }
            queueAction(AnimationAction("sunbathe/end"))
            finishScript()
            return
        }
        if (idleChange) {
            // Weights 3:1, so idle_stomach follows with chance 3/4 and rotation2 with 1/4.
            val index = WeightedPicker(arrayOf(
                Pair(3f, 0),
                Pair(1f, 1)
            )).pick()
            if (index == 0) queueAction(AnimationAction("sunbathe/idle_stomach"))
            else queueAction(AnimationAction("sunbathe/rotation2"))
            return
        }
        // Weights 2:2:1 give idle and idle2 40% each and rotation 20%; rotation sends the next
        // call into the idleChange branch.
        val anim = WeightedPicker(arrayOf(
            2f to "sunbathe/idle",
            2f to "sunbathe/idle2",
            1f to "sunbathe/rotation",
        )).pick()
        queueAction(AnimationAction(anim))
    }

    override fun getAnimSpeed(trackIndex: Int, name: String): Float {
        // Linear scan: "sunbathe/idle" returns 0.75, while "walk" falls through to the base speed.
        for (r in sunbatheAnimations) {
            if (r == name) return slowSpeedFactor
        }
        return super.getAnimSpeed(trackIndex, name)
    }

    fun onRainEvent(e: EventBus.Event) {
        // Only events named "rain" count; any other name leaves the flag as it is.
        if (e.name == "rain") raining = true
    }

    private inner class SunbatheSpot : Person() {
        init {
            val rnd = Random.Default
            // Facing is 1 or 2 with even odds.
            setDirection(if (rnd.nextBoolean()) 1 else 2)
            // Fraction of the way along the chosen edge, in [0.4, 0.6).
            var r = 0.4f + rnd.nextFloat() * 0.2f
            // Three equally likely spots: case 0 with r 0.5 lands halfway from node 0 toward node
            // 52, case 1 part way from node 52 toward node 50, and case 2 lands 60 to 90 units
            // right of node 46.
            val offset: Vector2 = when (rnd.nextInt(3)) {
                0 -> {
                    // The index is set before the offset is computed, because this branch reads it
                    // back and setOffset reads spotId.
                    setLocationIndex(0)
                    this@SunbatheBehavior.getLocations().getLocation(52).getPosition()
                        .sub(this@SunbatheBehavior.getLocations().getLocation(getLocationIndex()).getPosition()).scale(r)
                }

                1 -> {
                    setLocationIndex(52)
                    this@SunbatheBehavior.getLocations().getLocation(50).getPosition()
                        .sub(this@SunbatheBehavior.getLocations().getLocation(52).getPosition()).scale(r)
                }

                else -> {
                    setLocationIndex(46)
                    Vector2(r * 150f, 0f)
                }
            }
            setOffset(offset)
        }

        /** The spot is the nav point plus [offset]. */
        private fun setOffset(offset: Vector2) {
            // The nav point's y maps onto world z, so offset.y shifts depth; spotId must already
            // hold the chosen node.
            val place = this@SunbatheBehavior.nav.getPoint(spotId).position + offset
            setWorldX(place.x)
            setWorldZ(place.y)
        }

        override fun getScript(): Script {
            return this@SunbatheBehavior
        }
    }

    override fun getWalkSpeed(): Float {
        // Twice the default; for example, walkSpeed 40 with a speed factor of 1 gives 80.
        return getDefaultWalkSpeed() * 2f
    }

    override fun onEvent(event: Any?) {
        // Expects an EventBus.Event; the cast fails for any other value.
        onRainEvent(event as EventBus.Event)
    }

    override fun unregisterEvents() {
        eventBus.unregister(this)
        // Clears the variant that applyRandomVariant set.
        grandpa.setVariant(null)
    }

    override fun onStart() {
        // The delay argument is 1 or 2 with even odds.
        setRandomDelay(if (Random.nextBoolean()) 1 else 2)
        queueAction(AnimationAction("sunbathe/start"))
        // Subscribed after the start clip is queued; unregisterEvents removes it.
        eventBus.on("rain", this)
    }

    override fun getRotationAnim(walkAnim: String, isReversed: Boolean): String? {
        // For the end clip, reversed play uses rotation/0 and forward play gets no rotation clip;
        // other names use the base rule.
        if (walkAnim == "sunbathe/end") return if (isReversed) "rotation/0" else null
        return super.getRotationAnim(walkAnim, isReversed)
    }

    private fun queueAction(action: Action) = enqueueCommand(action)

    companion object
}

// The spellings this file uses for members written under other names.
private fun GrandpaBaseScene.getGrandpa() = grandpa
private fun GrandpaBaseScene.Companion.getVariants() = nakedLayers
private fun SpineActor.getAnimationNames() = trackNames
private fun ScriptSpineActor.getElapsedTime() = elapsedSeconds
private fun ScriptSpineActor.finishScript() = onScriptFinished()
private fun ScriptSpineActor.getDefaultWalkSpeed() = actor.walkSpeed * actor.speedOrDefault
private val ScriptSpineActor.eventBus get() = runner
private fun EventBus.on(type: String, listener: EventBus.EventListener) = subscribe(type, listener)
private fun ScriptSpineActor.getLocations(): NavGraph = nav
private fun NavGraph.getLocation(index: Int) = getPoint(index)
private fun NavGraph.Node.getPosition() = position
private fun Vector2.sub(other: Vector2) = this - other
private fun Vector2.scale(factor: Float) = this * factor
/**
 * Writes spotId, which setOffset reads.
 */
private fun Person.setLocationIndex(index: Int) = setSpotId(index)
private fun Person.getLocationIndex() = spotId
