// Stand-in for the engine's track player: a transition plays for a fixed default length on the
// simulated clock and then reports completion.
package track

import timer.Timer

class TrackPlayer {
    class Transition(val path: String, val flag: Boolean) {
        override fun toString() = "$path (flag $flag)"
    }

    var current: Transition? = null
        private set

    fun play(transition: Transition, onComplete: () -> Unit = {}) {
        current = transition
        val timer = Timer(DEFAULT_LENGTH_MS, 1)
        timer.onTick.add { _: Any? ->
            timer.dispose()
            current = null
            onComplete()
        }
        timer.start()
    }

    companion object {
        const val DEFAULT_LENGTH_MS = 1000L
    }
}
