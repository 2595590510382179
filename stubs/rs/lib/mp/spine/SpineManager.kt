// Stand-in for the engine's spine manager handle: the context that skeletons of one landscape
// are loaded in. It only carries an id.
package rs.lib.mp.spine

class SpineManager(val id: Long = 0)
