package village

/** The arena's decor on the side of the village; the arena disposes the other decor pieces itself. */
class VillageDecor(private val arena: VillageArena) {
    /** Takes the side decor out of the village. */
    fun detach() {
        arena.sideDecor?.dispose()
        arena.sideDecor = null
    }
}
