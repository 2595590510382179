// Stand-in for the engine's sound handle: one sound file, played once or looping. Nothing is
// heard; the handle only knows whether it plays.
package sound

open class SoundHandle(val name: String, val isLoop: Boolean = false) {
    var isPrepared = false
        private set
    var isPlaying = false
        private set

    /** Loads the sound so that it plays without delay. */
    fun prepare() {
        isPrepared = true
    }

    fun play() {
        isPlaying = true
    }

    fun stop() {
        isPlaying = false
    }

    /** Releases the sound; it plays no more. */
    fun dispose() {
        isPlaying = false
        isPrepared = false
    }
}
