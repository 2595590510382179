package app.scene.walk

import timer.Timer
import track.TrackPlayer
import village.SceneRoot

/**
 * A walk scene at [zone]: its roots, and the transitions played when it is entered and left.
 * A scene without its own entry or exit transition plays none there.
 */
abstract class WalkScene(val zone: WalkMap.Zone, val scale: Float) {
    /** The roots belong to the scene that holds them. */
    val owner: WalkScene
        get() = this
    var roots: Array<SceneRoot> = emptyArray()

    open fun getEntryTransition(): TrackPlayer.Transition? = null

    open fun getExitTransition(): TrackPlayer.Transition? = null

    /**
     * Plays the entry transition, waits each root's delay (ms) in turn, then plays the exit
     * transition. [onStep] hears each transition and root as it starts; [onFinish] runs at the end.
     */
    fun play(player: TrackPlayer, onStep: (Any) -> Unit = {}, onFinish: () -> Unit = {}) {
        val steps = ArrayList<Any>()
        getEntryTransition()?.let { steps.add(it) }
        steps.addAll(roots)
        getExitTransition()?.let { steps.add(it) }
        playSteps(player, steps, 0, onStep, onFinish)
    }

    private fun playSteps(player: TrackPlayer, steps: List<Any>, i: Int, onStep: (Any) -> Unit, onFinish: () -> Unit) {
        if (i == steps.size) {
            onFinish()
            return
        }
        val step = steps[i]
        onStep(step)
        val next = { playSteps(player, steps, i + 1, onStep, onFinish) }
        if (step is TrackPlayer.Transition) {
            player.play(step, next)
        } else if (step is SceneRoot && step.delay > 0) {
            val timer = Timer(step.delay.toLong(), 1)
            timer.onTick.add { _: Any? ->
                timer.dispose()
                next()
            }
            timer.start()
        } else {
            next()
        }
    }
}
