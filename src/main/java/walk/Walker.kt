package walk

import app.landscape.LandscapeView
import navigation.NavGraph

/** The walker of a landscape view: the nav graph that the view's actors walk on. */
class Walker(private val graph: NavGraph) {
    fun attach(view: LandscapeView) {
        view.scene.trace("walker on ${graph.points.size} nav points")
    }
}
