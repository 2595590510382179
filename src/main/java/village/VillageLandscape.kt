package village

import scene.PlayableScene

/** The village landscape: its view holds the arena, the part that runs the village. */
class VillageLandscape : PlayableScene() {
    val arena = VillageArena()

    override fun doInit() {
        view.layerContainer.add(arena)
    }

    companion object {
        /** The world depth of the milk bowl at the house door (nav point 2). */
        fun bowlWorldZ(): Float = VillageRoads.DOOR_Z

        /** The drawing depth that puts an actor just in front of the bowl. */
        fun bowlPseudoZ(): Float = bowlWorldZ() - 1f
    }
}
