package bench

import village.Human

/** Where each human sits on the bench: the seat's x offset from the bench spot (nav point 34). */
object BenchSeats {
    val seatOffsets: Map<Human, Number> = mapOf(
        Human.GRANDPA to -40,
        Human.GRANDMA to 40,
    )
}
