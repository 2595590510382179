// Stand-in for the engine's actor sorter: orders the landscape actors of a container by depth,
// the farthest (largest worldZ) first; other children keep their order, ahead of the actors.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

object ActorSorter {
    fun sort(container: DisplayObjectContainer) {
        container.sortChildren(compareByDescending { (it as? LandscapeActor)?.worldZ ?: Float.MAX_VALUE })
    }
}
