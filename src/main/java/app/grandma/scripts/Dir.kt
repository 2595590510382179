package app.grandma.scripts

/** The side grandma faces: the actor directions 1 (left) and 2 (right). */
enum class Dir(val value: Int) {
    LEFT(1),
    RIGHT(2)
}
