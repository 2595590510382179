package util

object CollectionUtil {
    /** The animation names that [name] stands for: the name itself. */
    @JvmStatic
    fun namesOf(name: String): Collection<String> = listOf(name)
}
