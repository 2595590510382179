package anim

/** Numbered animation and sound names: a prefix followed by the index. */
object AnimationNames {
    @JvmStatic
    fun nameOf(index: Int): String = index.toString()

    @JvmStatic
    fun build(prefix: String, count: Int, start: Int): Array<String> =
        Array(count) { prefix + nameOf(start + it) }

    /** The same as [build]. */
    @JvmStatic
    fun numbered(prefix: String, count: Int, start: Int): Array<String> = build(prefix, count, start)
}
