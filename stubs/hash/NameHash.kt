// Stand-in for the engine's name hashing, with which display objects are found by name.
package hash

object NameHash {
    @JvmStatic
    fun of(name: String): Int = name.hashCode()
}
