package controller

import app.actor.SpineActor
import app.landscape.LandscapeView
import bench.BenchSeats
import village.Human

/** The controller of the village bench in [view]; the arena makes one each time it attaches. */
class BenchController(val view: LandscapeView) {
    /** The x offset from the bench spot of the seat of [actor] (grandpa or grandma, by name). */
    fun getSeatX(actor: SpineActor): Float = BenchSeats.seatOffsets.getValue(Human.valueOf(checkNotNull(actor.name).uppercase())).toFloat()

    /** The same as [getSeatX]. */
    fun getPosition(actor: SpineActor): Float = getSeatX(actor)
}
