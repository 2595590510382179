package app.entries

/** One entry of the arena's entries: its kind (a number; 25 = the kind with its own routine). */
class EntryInfo(private val kind: Int) {
    fun getKind(): Int = kind
}
