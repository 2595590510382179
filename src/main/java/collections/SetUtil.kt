/*
 * Java-callable helpers that build a set from an array or join two sets.
 */
package collections

object SetUtil {
    @JvmStatic
    fun <T> of(items: Array<out T>): Set<T> = items.toSet()

    @JvmStatic
    fun <T> union(a: Set<T>, b: Set<T>): Set<T> = a + b
}
