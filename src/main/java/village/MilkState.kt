package village

/**
 * The milk bowl that grandma sets out for the cats: whether it is out ([hasMilk]), how much milk
 * is left (1 = full) and whether a cat is drinking from it.
 */
class MilkState {
    var hasMilk = false
    var amount = 0f
    var isDrinking = false

    companion object {
        /** The bowl stands this much in front of nav point 2, where the cat drinks. */
        const val zOffset = 1f
    }
}
