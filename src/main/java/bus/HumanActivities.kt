package bus

import village.Human

/** The ids of the bench activities: a human on the bench holds its event on the scripts' bus. */
object HumanActivities {
    fun idOf(human: Human): String = when (human) {
        Human.GRANDPA -> "grandpa_bench"
        Human.GRANDMA -> "grandma_bench"
    }
}
