package util

import random.RandomSource

/** Uniform random draws on [RandomSource.DefaultRandom]. */
object RandomUtil {
    private val random get() = RandomSource.DefaultRandom

    /** One item of [items], each equally likely; throws on an empty array. */
    @JvmStatic
    fun <T> pick(items: Array<out T>): T = items[pickIndex(items)]

    @JvmStatic
    fun <T> pick(items: List<T>): T = items[random.nextInt(items.size)]

    @JvmStatic
    fun pickIndex(items: Array<*>): Int = random.nextInt(items.size)

    /** A float from [from] (inclusive) to [until] (exclusive). */
    @JvmStatic
    fun range(from: Float, until: Float): Float = from + (until - from) * random.nextFloat()

    /** A long from [from] (inclusive) to [until] (exclusive). */
    @JvmStatic
    fun nextLong(from: Long, until: Long): Long = random.nextLong(from, until)
}
