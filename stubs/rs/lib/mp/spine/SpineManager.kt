// Stand-in for the engine's spine manager handle: the context that skeletons of one landscape
// are loaded in. It carries an id and records the shared animation each manager (by id) was
// given and the one it plays.
package rs.lib.mp.spine

class SpineManager(val id: Long = 0) {
    /** Per manager id: the animation set given last and the animation it plays. */
    val animations = mutableMapOf<Long, String>()
    val playing = mutableMapOf<Long, String>()

    fun setAnimation(name: String, managerId: Long) {
        animations[managerId] = name
    }

    fun play(name: String, managerId: Long, loop: Boolean) {
        playing[managerId] = name
    }
}
