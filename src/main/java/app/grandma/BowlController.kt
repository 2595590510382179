package app.grandma

import village.MilkState

/**
 * The milk bowl by the house that grandma sets out for the cats and takes in again
 * (GrandmaMilkBowlServeScript): one serve at a time holds it (busy); setting it down fills [milk],
 * and the bowl is out of the cats' reach while grandma handles it or once it is taken in.
 */
class BowlController(private val milk: MilkState) {
    var isBusy = false
        private set

    /** The bowl stands out, within the cats' reach. */
    val isShown: Boolean
        get() = milk.hasMilk

    fun setBusy(busy: Boolean) {
        isBusy = busy
    }

    /** A serve starts: grandma takes hold of the bowl. */
    fun begin() {
        milk.hasMilk = false
    }

    /** The bowl is set down out of the house, full. */
    fun showBowl() {
        milk.amount = 1f
        milk.hasMilk = true
    }

    /** The bowl is taken back in. */
    fun hideBowl() {
        milk.hasMilk = false
        milk.amount = 0f
    }
}
