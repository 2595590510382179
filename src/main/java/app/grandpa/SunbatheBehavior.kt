package app.grandpa

import village.Person
import village.SceneRoot
import movement.AnimationAction
import util.WeightedRandom
import geom.Vector2
import kotlin.random.Random
import script.Action
import events.EventBus

class SunbatheBehavior() : GrandpaBaseScene("grandpa_sunbathe"), EventBus.EventListener {
    private var raining: Boolean = false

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
    private val moveTrackLazy: Person by lazy { SunbatheMoveAction() }

    override fun isAvailable(): Boolean {
        // Available only when weather is not blocked, the temperature is at least 16, the sun is
        // more than 15 above the horizon and no precipitation is active.
        return !isPrecipitating && landscape.context.weather.temperature >= 16f && landscape.context.light.sunElevation > 15
    }

    override fun applyRandomVariant() {
        grandpa.setVariant(nakedLayers.random(Random))
    }

    override val sceneRoot: SceneRoot
        get() = moveTrackLazy

    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        // These three are never skipped, whatever the base scene would decide for them.
        if (setOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2").contains(baseAnim)) {
            return false
        }
        return super.shouldSkipAnimation(baseAnim)
    }

    override fun onUpdate() {
        // True when track 0 is on the stomach idle or a rotation; such a pose must play rotation2
        // before anything else.
        val idleChange = setOf(
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
        ).contains(actor.trackNames[0])
        // Rain or more than 120 of elapsed time ends the scene; from a stomach pose rotation2 is
        // queued first so "end" does not start from that pose.
        if (raining || elapsedSeconds > 120f) {
            if (idleChange) {
                queueAction(AnimationAction("sunbathe/rotation2"))
            }
            queueAction(AnimationAction("sunbathe/end"))
            onScriptFinished()
            return
        }
        if (idleChange) {
            // Weights 3:1, so idle_stomach is picked 75% of the time and rotation2 25%.
            val index = WeightedRandom(arrayOf(
                Pair(3f, 0),
                Pair(1f, 1)
            )).next()
            if (index == 0) queueAction(AnimationAction("sunbathe/idle_stomach"))
            else queueAction(AnimationAction("sunbathe/rotation2"))
            return
        }
        // Weights 2:2:1 give idle 40%, idle2 40% and rotation 20%.
        val anim = WeightedRandom(arrayOf(
            2f to "sunbathe/idle",
            2f to "sunbathe/idle2",
            1f to "sunbathe/rotation",
        )).next()
        queueAction(AnimationAction(anim))
    }

    override fun getAnimationSpeed(trackIndex: Int, name: String): Float {
        for (r in sunbatheAnimations) {
            // Every sunbathe clip plays at 0.75 speed; other clips use the base speed.
            if (r == name) return slowSpeedFactor
        }
        return super.getAnimationSpeed(trackIndex, name)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.name == "rain") raining = true
    }

    private inner class SunbatheMoveAction : Person() {
        init {
            val rnd = Random.Default
            setDirection(if (rnd.nextBoolean()) 1 else 2)
            // r lies in [0.4, 0.6) and sets how far along each span the spot is placed.
            var r = 0.4f + rnd.nextFloat() * 0.2f
            val offset: Vector2 = when (rnd.nextInt(3)) {
                0 -> {
                    setSpotId(0)
                    this@SunbatheBehavior.nav.getPoint(52).position
                        .minus(this@SunbatheBehavior.nav.getPoint(spotId).position).times(r)
                }

                1 -> {
                    setSpotId(52)
                    this@SunbatheBehavior.nav.getPoint(50).position
                        .minus(this@SunbatheBehavior.nav.getPoint(52).position).times(r)
                }

                else -> {
                    setSpotId(46)
                    // For example, r = 0.5 gives an offset of (75, 0) from location 46.
                    Vector2(r * 150f, 0f)
                }
            }
            // The spot is the nav point plus the offset.
            val place = this@SunbatheBehavior.nav.getPoint(spotId).position + offset
            setWorldX(place.x)
            setWorldZ(place.y)
        }

        override fun createScript(): Action {
            return this@SunbatheBehavior
        }
    }

    override val speed: Float
        get() = super.speed * 2f

    override fun onEvent(event: Any?) {
        // Any event that is not an EventBus.Event throws ClassCastException here.
        onRainEvent(event as EventBus.Event)
    }

    override fun onStop() {
        super.onStop()
        runner.unsubscribe(this)
        grandpa.setVariant(null)
    }

    override fun onStart() {
        setRandomDelay(if (Random.nextBoolean()) 1 else 2)
        queueAction(AnimationAction("sunbathe/start"))
        // Registered on start; onStop removes this listener again.
        runner.subscribe("rain", this)
    }

    override fun getWalkAnimation(walkAnim: String, isReversed: Boolean): String? {
        // For "end", a reversed walk turns with "rotation/0"; otherwise no turn clip is used.
        if (walkAnim == "sunbathe/end") return if (isReversed) "rotation/0" else null
        return super.getWalkAnimation(walkAnim, isReversed)
    }

    private fun queueAction(action: Action) = enqueueCommand(action)

    companion object
}
