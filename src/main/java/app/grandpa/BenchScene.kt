/*
 * Runs a seated-grandpa scene in one of four variants chosen by the constructor number: 0 sits
 * idle or sleeps, 1 plays guitar, 2 plays balalaika, 3 reads a book. onStart seats him, plays the
 * variant's opening animation, subscribes to bus events and announces the scene. Each onUpdate
 * call queues a batch of variant actions until elapsed time or rain sets finishRequested; from
 * then on it queues the closing animation, getting up and the walk-away scripts. Event handlers
 * and the approach callback can wake a sleeping grandpa, turn his gaze and answer interaction
 * requests. onHide stops the music and removes this scene's bus entries.
 */
package app.grandpa

import app.actor.AnimationData
import anim.AnimationNames
import character.BaseActor
import script.Action
import events.EventBus
import events.EventBus.Event
import sound.SoundHandle
import app.village.PoseChangeScript
import geom.Circle
import kotlin.random.Random
import movement.AnimationAction
import movement.IdleScript
import movement.MoveBehavior
import movement.ScriptAction
import movement.StopScript
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomUtil
import village.Person
import village.Human as PersonType
import village.Scene
import village.SceneRoot
import village.ScriptSpineActor
import village.SpineAnimator
import app.actor.SpineActor
import time.Clock

class BenchScene(private val variant: Int): GrandpaBaseScene("grandpa_bench"), EventBus.Listener<Event> {
    /**
     * Set once the time limit passes or rain starts; after that, every onUpdate queues only the
     * exit sequence, and isGoingToBench reports false.
     */
    private var finishRequested = false
    /**
     * Handle of the looping instrument sound; AnimAction starts it only while it is null, and
     * onHide and the finish animations stop it.
     */
    private var music: SoundHandle? = null
    /**
     * Cleared when the fear reaction starts and set again once that animation reaches the drop
     * frame, so book_fall is sent at most once per reaction.
     */
    private var bookOnTable = true

    override fun canIdle(): Boolean {
        return this.getGrandpaState().isIdleAllowed()
    }

    /**
     * Built on first access; supplies the layer, radius and priority and routes actions back to
     * this scene.
     */
    override val sceneRoot: SceneRoot by lazy {
        BenchBehavior()
    }

    /**
     * Sleep and reading animations are never skipped, whatever the base scene would decide for
     * them.
     */
    override fun shouldSkipAnimation(baseAnim: String): Boolean {
        if (noWalkAnims.contains(baseAnim)) {
            return false
        }
        return super.shouldSkipAnimation(baseAnim)
    }

    override fun onUpdate() {
        // Guitar, reading and idle variants get 180 seconds and the balalaika variant 30 seconds;
        // the limit is checked on each update.
        val v = if (this.variant == 2) 30f else 180f
        if (this.getElapsedSeconds() > v) {
            finishRequested = true
        }
        if (finishRequested) {
            when (variant) {
                0 -> {
                    this.enqueueCommand(AnimAction("bench/bench_sleep_finish"))
                }
                1 -> {
                    this.enqueueCommand(AnimAction("guitar/guitar_finish"))
                }
                2 -> {
                    this.enqueueCommand(AnimAction("balalayika/balalayka_finish"))
                }
                3 -> {
                    this.enqueueCommand(AnimAction("reading/book_finish"))
                }
            }
            // After the variant's closing animation, GetUpAction returns to the sit pose, then the
            // walk, idle and wander scripts run and StopScript ends the scene.
            this.enqueueCommand(GetUpAction())
            this.enqueueCommand(MoveBehavior(2))
            this.enqueueCommand(IdleScript())
            this.enqueueCommand(this.createWanderScript())
            this.enqueueCommand(StopScript())
            return
        }
        when (variant) {
            0 -> {
                // About 20% of updates start the sleep sequence; otherwise 80% of the rest pick a
                // random idle animation and 20% the apple one, so overall about 64% idle and 16%
                // apple.
                val isSleeping = Random.nextFloat() < 0.2f
                if (isSleeping) {
                    this.startSleep()
                    return
                }
                val name = if (Random.nextFloat() < 0.8f) RandomUtil.pick(idleAnims) else "bench/bench_idle_apple"
                this.enqueueCommand(AnimAction(name))
                return
            }

            1 -> {
                val animName = if (Random.nextFloat() < 0.5f) "guitar/guitar" else "guitar/guitar2"
                // The range 0..count is inclusive, so the chosen animation is queued count + 1
                // times.
                val count = this.randomSource.nextInt(2, 5)

                (0..count).forEach {
                    this.enqueueCommand(AnimAction(animName))
                }
            }

            2 -> {
                val count = this.randomSource.nextInt(2, 5)

                (0..count).forEach {
                    this.enqueueCommand(AnimAction("balalayika/balalayka"))
                }
            }

            3 -> {
                // Each of the count + 1 rounds queues a book_idle and a page turn, then an
                // optional extra from a 16-way roll.
                val count = this.randomSource.nextInt(7, 10)

                (0..count).forEach {
                    this.enqueueCommand(AnimAction("reading/book_idle"))
                    this.enqueueCommand(BookLeafAction())
                    // Roll 0 (1 in 16) gives the fear reaction, 1 or 2 the surprise reaction, 3 or
                    // 4 another page turn, and 5 to 15 nothing extra.
                    when (this.randomSource.nextInt(16)) {
                        0 -> {
                            this.enqueueCommand(BookFearAction())
                        }
                        1, 2 -> {
                            this.enqueueCommand(BookSurpriseAction())
                        }
                        3, 4 -> {
                            this.enqueueCommand(AnimAction("reading/leaf_through"))
                        }

                    }
                }
            }
        }
    }

    /**
     * Queues the start animation, count + 1 snore loops and the finish animation as one block, so
     * onUpdate returns without queueing anything else.
     */
    private fun startSleep() {
        this.enqueueCommand(AnimAction("bench/bench_sleep_start"))
        val count = this.randomSource.nextInt(8, 12)
        (0..count).forEach {
            this.enqueueCommand(SleepSnoreAction())
        }
        this.enqueueCommand(AnimAction("bench/bench_sleep_finish"))
    }

    // Wakes up and looks at the given actor if currently sleeping
    private fun wakeAndLookAt(target: Actor) {
        // Only track 0 is checked; an empty track reads as an empty name, which matches neither
        // sleep animation.
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(this.spine.getAnimationNames()[0])) {
            this.actor.look(BaseActor.SleepMode.TARGET, target, 8000)
            // Clearing the runner drops the rest of the sleep block before the wake-up animation
            // and three plain idles are queued.
            this.actionRunner.clear()
            this.enqueueCommand(AnimAction("bench/bench_sleep_finish"))
            this.enqueueCommand(AnimAction(idleAnims[0]))
            this.enqueueCommand(AnimAction(idleAnims[0]))
            this.enqueueCommand(AnimAction(idleAnims[0]))
        }
    }

    // True while the sleep sequence is running
    private val isIdleOnBench: Boolean
        get() {
            val current = this.actionRunner.current
            // && binds tighter than ||, so this is true for an AnimAction running the sleep start,
            // or for any SleepSnoreAction.
            return current is AnimAction && current.actionName == "bench/bench_sleep_start" || current is SleepSnoreAction
        }

    /**
     * Reported to a visiting grandpa as whether this bench is still taking a sitter: only the
     * plain-bench variant, before finishing and with no interaction running.
     */
    private val isGoingToBench: Boolean
        get() = variant == 0 && !finishRequested && this.interaction == null

    override fun onApproach(data: Scene.ApproachData) {
        // Only grandma's approach is registered in onStart, with a 100-unit range, and only she
        // wakes a sleeping grandpa.
        val actor = checkNotNull(data.actor)
        when (actor.name) {
            "grandma" -> this.wakeAndLookAt(actor)
        }
    }

    override fun onEvent(event: Event) {
        when (event.name) {
            "rain" -> {
                finishRequested = true
                // Strips the queued seated loops (see isBenchAnim) so the exit sequence set up by
                // finishRequested follows the run animation.
                this.actionRunner.removeAll { isBenchAnim(it) }
                this.enqueueCommand(AnimationAction("run"))
            }
            "dog_bark", "beware_road" -> {
                // The node extension casts the source to ScriptSpineActor, so these events must
                // come from such scripts or the cast throws.
                val target = checkNotNull(event.source?.node)
                this.wakeAndLookAt(target)
            }
            "appear" -> {
                val source = checkNotNull(event.source)
                if (source.node.name == "tractor") {
                    // Starts looking at the tractor with no duration argument, so the look default
                    // of 0 is used.
                    this.actor.look(BaseActor.SleepMode.TARGET, source.node)
                }
            }
            "disappear" -> {
                val source = checkNotNull(event.source)
                if (source.node.name == "tractor") {
                    // The gaze returns to random only if the tractor that left is the current
                    // target, so a look at something else is kept.
                    if (this.actor.target == source.node) {
                        this.actor.look(BaseActor.SleepMode.RANDOM)
                    }
                }
            }
            "interaction_request" -> {
                val source = checkNotNull(event.source)
                if (source.node == this.landscapeContext.grandma) {
                    // Grandma gets 1 only when she is available and grandpa is in the sleep
                    // sequence, otherwise 0.
                    val isWatching = this.landscapeContext.grandma.isAvailable() && this.isIdleOnBench
                    this.eventBus.send(Event("interaction_response", this, if (isWatching) 1 else 0))
                    return
                }
                // Only a visitor whose pose script reports a grandpa gets an answer; other
                // visitors and senders get no response at all.
                if (source.node == this.landscapeContext.visitor && source is PoseChangeScript) {
                    val type = source.getPersonType()
                    if (type == PersonType.GRANDPA) {
                        val isWatching = this.isGoingToBench
                        this.eventBus.send(Event("interaction_response", this, if (isWatching) 1 else 0))
                    }
                }
            }
        }
    }

    override fun onHide() {
        // Music is stopped before the base hide; then both event names this scene may have sent
        // are removed and all subscriptions are dropped.
        this.music?.stop()
        super.onHide()
        this.eventBus.remove("music_play")
        this.eventBus.remove("grandpa_bench")
        this.eventBus.unsubscribe(this)
    }

    override fun onStart() {
        // The walker stays off while seated; only the scripts queued on exit move him away.
        this.walker.setEnabled(false)
        // Adding grandma to the spine list starts her loading asynchronously.
        this.getSpineList().add(this.landscapeContext.grandma)
        this.setIdleSpeed(1)
        this.enqueueCommand(StartGrandpaSit())

        when (variant) {
            1 -> this.enqueueCommand(AnimAction("guitar/guitar_start"))
            2 -> this.enqueueCommand(AnimAction("balalayika/balalayka_start"))
            3 -> this.enqueueCommand(AnimAction("reading/book_start"))
        }

        this.eventBus.subscribe("rain", this)
        this.eventBus.subscribe("appear", this)
        this.eventBus.subscribe("disappear", this)
        this.eventBus.subscribe("dog_bark", this)
        this.eventBus.subscribe("beware_road", this)
        this.eventBus.subscribe("interaction_request", this)
        // Registers grandma for onApproach within 100 units.
        this.addApproachData(Scene.ApproachData(name = "grandma", maxDistance = 100f))

        // Sent globally after all subscriptions are in place; onHide removes it again.
        this.eventBus.send(Event("grandpa_bench", this, isGlobal = true))
    }

    override fun update(dt: Long) {
        super.update(dt)
    }

    override fun getWalkAnimation(walkAnim: String, isGoing: Boolean): String? {
        // For the sit pose, the walk toward the bench uses rotation/0 and the walk away has no
        // animation.
        if (walkAnim == "bench/bench_sit") {
            return if (isGoing) "rotation/0" else null
        }
        return super.getWalkAnimation(walkAnim, isGoing)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Looping sit into sit blends in 0.1 s; switching to the apple idle cuts with no blend.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        if (next == "bench/bench_idle_apple") return 0.0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Plays one named animation once on track 0; the getter is renamed for the JVM, and the name
     * is what isBenchAnim and isIdleOnBench compare.
     */
    inner class AnimAction constructor(@get:JvmName("actionNameValue") val actionName: String): ScriptAction() {
        private val label = "action($actionName)"

        override val name: String
            get() = this.label

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun onStart() {
            // The start animations announce music globally; the first guitar or balalaika loop
            // then starts the looping sound only if none is playing, and the finish animations
            // remove the announcement and stop the sound.
            if (this.actionName == "balalayika/balalayka_start" || this.actionName == "guitar/guitar_start") {
                this@BenchScene.eventBus.send(Event("music_play", this@BenchScene, isGlobal = true))
            }
            if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                music = this@BenchScene.soundPlayer.play("village_guitar_loop.ogg", isLoop = true)
            }
            else if (music == null && actionName == "balalayika/balalayka") {
                music = this@BenchScene.soundPlayer.play("balalaika.ogg", isLoop = true)
            }
            else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                this@BenchScene.eventBus.remove("music_play")
                music?.stop()
            }
            this@BenchScene.animator.playAnimation(0, this.actionName, false)
        }
    }

    inner class BookLeafAction: ScriptAction() {
        private val actionId = "bookLeafThrough"

        override val name: String
            get() = this.actionId

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun onStart() {
            // The pick is from a one-element list, so the page sound is always the same; it plays
            // 1.2 s after the animation starts.
            val name = RandomUtil.pick(arrayOf("leaf_through1"))
            this@BenchScene.soundPlayer.playDelayed(1200L, "$name.ogg")
            this@BenchScene.animator.playAnimation(0, "reading/leaf_through", false)
        }
    }

    inner class BookSurpriseAction: ScriptAction() {
        private val actionId = "bookSurprise"

        override val name: String
            get() = this.actionId

        override fun update(dt: Float) {
            updateTrack(0, dt)
        }

        override fun onStart() {
            val name = RandomUtil.pick(arrayOf("nu_i_nu", "yo_mayo"))
            this@BenchScene.soundPlayer.play("ru/$name.ogg")
            this@BenchScene.animator.playAnimation(0, "reading/reaction_surprise", false)
        }
    }

    inner class BookFearAction: ScriptAction() {
        private val actionId = "bookFear"

        override val name: String
            get() = this.actionId

        override fun update(dt: Float) {
            // Track 0 of the five read by getTrackEntries; null when nothing plays on it.
            val trackEntry: SpineTrackEntry? = this@BenchScene.spine.getTrackEntries()[0]
            if (!this@BenchScene.bookOnTable && trackEntry != null) {
                // The book drops at frame 121 of the animation
                if (trackEntry.trackTime >= 121 / 30f) {
                    // 121 / 30f is about 4.03 s of track time; the flag flip makes this fire once.
                    this@BenchScene.bookOnTable = true
                    this@BenchScene.eventBus.send(Event("book_fall", this@BenchScene))
                }
            }
            updateTrack(0, dt)
            advanceTime(dt)

            // Puts the actor one unit above the screen Y of the scene's world position on every
            // frame of the reaction.
            this@BenchScene.actor.setWorldZ(this@BenchScene.actor.requireProjector().toScreenY(this@BenchScene.worldPosition.y) + 1f)
        }

        override fun onStart() {
            // Must run before update so the drop check in update is armed.
            this@BenchScene.bookOnTable = false
            this@BenchScene.animator.playAnimation(0, "reading/reaction_fear", false)
        }
    }

    inner class GetUpAction: ScriptAction() {
        private val actionId = "getup"

        override val name: String
            get() = this.actionId

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun onStart() {
            // Switches track 0 back to bench_sit with these flags rather than playing a separate
            // get-up animation.
            this@BenchScene.animator.setAnimationData(
                    0,
                    AnimationData("bench/bench_sit", false, false, true))
        }
    }

    inner class SleepSnoreAction: AnimationAction("bench/bench_sleep") {
        private val anim = "bench/bench_sleep"

        override val name: String
            get() = this.anim

        /**
         * Each loop of the sleep animation starts with a snore sound.
         */
        override fun begin() {
            this@BenchScene.soundPlayer.play("snore.ogg")
            super.begin()
        }
    }

    inner class StartGrandpaSit: ScriptAction() {
        private val actionId = "sit"

        override val name: String
            get() = this.actionId

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun onStart() {
            this@BenchScene.animator.playAnimation(0, "bench/bench_sit", false)
        }
    }

    companion object {
        /**
         * Three names built from the prefix starting at index 1; sitAnims reads indexes 0 to 2, so
         * it needs all three.
         */
        private val idleAnims = AnimationNames.indexed("bench/idle_", 3, 1)

        private val sleepReactionAnims = arrayOf<String>(
                "bench/bench_sleep_reaction",
                "bench/bench_sleep_reaction2",
                "bench/bench_sleep_reaction3",
                "bench/bench_sleep_reaction4"
        )

        /**
         * Seated loops that rain strips from the queue; start and finish animations are absent, so
         * a queued finish survives rain.
         */
        private val sitAnims = arrayOf(
                "bench/bench_sit",
                idleAnims[0],
                idleAnims[1],
                idleAnims[2],

                "bench/bench_idle_apple",
                "bench/bench_idle_feed_chicken",
                "bench/bench_sleep",

                "balalayika/balalayka",
                "guitar/guitar",
                "guitar/guitar2",

                "reading/book_idle",
                "reading/reaction_fear",
                "reading/reaction_surprise"
        )

        /**
         * Animations that shouldSkipAnimation always keeps, including all four sleep reactions.
         */
        private val noWalkAnims = arrayOf<String>(
                "bench/bench_sleep_start",
                "bench/bench_sleep_finish",
                "bench/bench_sleep",
                "reading/book_idle",
                "reading/reaction_fear",
                "reading/reaction_surprise",
                "reading/reaction_thought",
                *sleepReactionAnims
        )

        fun getSleepReactionAnims(): Array<String> {
            return this.sleepReactionAnims
        }

        /**
         * Matches queued AnimActions by name and SleepSnoreActions by their animation name against
         * sitAnims.
         */
        private fun isBenchAnim(it: ScriptAction): Boolean {
            return it is AnimAction && sitAnims.contains(it.actionName) || it is SleepSnoreAction && sitAnims.contains(it.animationName)
        }
    }

    private inner class BenchBehavior : Person() {

        init {
            // Layer 34, a 65-unit radius and priority 1 for the bench behaviour; actions are
            // handled by the enclosing scene.
            setZIndex(34)
            setRadius(65f)
            setPriority(1)
        }

        override fun getActionListener(): Action {
            return this@BenchScene
        }
    }
}

/** The actor of the script that sent an event. */
private val Any.node: SpineActor
    get() = (this as ScriptSpineActor).actor

/** Actors the scene needs loaded: adding one loads it. */
private object SpineList {
    /**
     * Loading is started without waiting; nothing is stored.
     */
    fun add(actor: SpineActor) {
        actor.loadAsync()
    }
}

// The spellings this file uses for members of other classes.
private fun ScriptSpineActor.getSpineList() = SpineList
private val ScriptSpineActor.eventBus get() = runner
private val ScriptSpineActor.randomSource get() = random
private val ScriptSpineActor.soundPlayer get() = sensor
private val ScriptSpineActor.animator get() = queue
private val ScriptSpineActor.walker get() = params
private fun GrandpaBaseScene.getGrandpaState() = grandpa.state
private fun AnimationNames.indexed(prefix: String, count: Int, start: Int) = build(prefix, count, start)
private fun PoseChangeScript.getPersonType() = human
private fun Person.setZIndex(zIndex: Int) = setLayer(zIndex)
/**
 * Reads tracks 0 to 4 and maps an empty track to an empty string, so index 0 is always present.
 */
private fun SpineObject.getAnimationNames() = Array(5) { state.getCurrent(it)?.animationName ?: "" }
private fun SpineObject.getTrackEntries() = Array(5) { state.getCurrent(it) }
/**
 * Looks are made through the base actor's startSleep, so the actor must be a BaseActor; no target
 * and 0 ms are the defaults.
 */
private fun SpineActor.look(mode: BaseActor.SleepMode, target: Actor? = null, durationMs: Int = 0) = (this as BaseActor).startSleep(mode, target, durationMs)
private val SpineActor.target get() = (this as BaseActor).target
private fun SpineAnimator.setAnimationData(track: Int, data: AnimationData) = setAnimation(track, data)
private fun ScriptSpineActor.getElapsedSeconds() = elapsedSeconds
private fun ScriptSpineActor.setIdleSpeed(speed: Int) = actor.setIdleSpeed(speed.toFloat())
private val ScriptSpineActor.actionRunner get() = controller
private fun ScriptSpineActor.Controller.removeAll(predicate: (ScriptAction) -> Boolean) = removeIf(predicate)
/**
 * Returns the handle it plays so the caller can keep it and stop it later.
 */
private fun ScriptSpineActor.Sensor.play(name: String, isLoop: Boolean) = SoundHandle(name, isLoop).also { play(it) }
/**
 * Posts the play call on the clock timer to run after the delay.
 */
private fun ScriptSpineActor.Sensor.playDelayed(delayMs: Long, name: String) = Clock.timer.post({ play(name) }, delayMs)
