// Stand-in for the engine's null-safe equality helper.
package util

object Equality {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b
}
