package village

/** The two people of the village. */
enum class Human {
    GRANDPA,
    GRANDMA,
}
