package village

import app.actor.SpineActor
import rs.core.task.Task
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask

/**
 * The arena's own skeletons (door, well, stump, tree, tree addition, snowman): their loads from
 * the landscape's folder, and the actors that show them in the arena, named "<name>_spn" and
 * placed at their nav points.
 */
class VillageSpines(private val arena: VillageArena) {
    fun loadDoor(callback: (SpineObject?) -> Unit): Task = load("door", callback)

    fun loadWell(callback: (SpineObject?) -> Unit): Task = load("well", callback)

    fun loadStump(callback: (SpineObject?) -> Unit): Task = load("stump", callback)

    fun loadTree(callback: (SpineObject?) -> Unit): Task = load("tree", callback)

    fun loadTreeAddition(callback: (SpineObject?) -> Unit): Task = load("tree_add", callback)

    fun loadSnowman(callback: (SpineObject?) -> Unit): Task = load("snowman", callback)

    fun createWell(spine: SpineObject): SpineActor = createActor("well", spine, 33)

    fun createStump(spine: SpineObject): SpineActor = createActor("stump", spine, 10)

    /** The tree bends in the wind on track 1, weighted by the arena (alpha 0: calm). */
    fun createTree(spine: SpineObject): SpineActor {
        val tree = createActor("tree", spine, 8)
        spine.state.setAnimation(1, "wind", true).alpha = 0f
        return tree
    }

    /** The leaves or snow that storms blow off the tree, just in front of it. */
    fun createTreeAddition(spine: SpineObject): SpineActor {
        val actor = createActor("tree_add", spine, 8)
        actor.worldZ -= 1f
        return actor
    }

    /** Without a loaded skeleton the snowman actor loads its own. */
    fun createSnowman(spine: SpineObject?): SpineActor {
        if (spine != null) return createActor("snowman", spine, 31)
        val actor = SpineActor(arena.view)
        actor.skeletonName = "snowman"
        place(actor, "snowman", 31)
        actor.loadAsync()
        return actor
    }

    /** The load of skeleton [name]; [callback] gets it, or null when the load failed (not when cancelled). */
    private fun load(name: String, callback: (SpineObject?) -> Unit): Task {
        val landscape = arena.landscape
        val task = SpineDownloadForLandscapeTask(landscape, name, arrayOf(), landscape.dirUrl + "/" + name + ".zip", 0)
        task.setOnFinishCallbackFun { if (!task.isCancelled) callback(if (task.isSuccess) task.obj else null) }
        return task
    }

    private fun createActor(name: String, spine: SpineObject, navIndex: Int): SpineActor {
        val actor = SpineActor(arena.view, spine)
        place(actor, name, navIndex)
        return actor
    }

    private fun place(actor: SpineActor, name: String, navIndex: Int) {
        actor.name = name + "_spn"
        val position = arena.navGraph.getPoint(navIndex).position
        actor.worldX = position.x
        actor.worldZ = position.y
        arena.container.addChild(actor)
    }
}
