package config

/** Switches of the running program. All are off by default; the host or a test may set them. */
object AppConfig {
    /** Debug build: some scripts take shortcuts and some errors throw instead of being logged. */
    @JvmStatic
    var debug = false

    @JvmStatic
    var isTestMode = false

    @JvmStatic
    var isDemoMode = false

    /** While true the village's actors are not started; changes are announced to listeners. */
    @JvmField
    val actorsPaused = Observable(false)

    /** Shows each actor's pivot spot. */
    @JvmField
    val showActorPivots = Observable(false)

    /** Playback speed factor of animation tracks. */
    @JvmStatic
    var timeScale = 1f

    @JvmStatic
    var stopOnError = false

    @JvmStatic
    var throwOnError = false

    @JvmStatic
    var skipIntro = false

    @JvmStatic
    var reducedEffects = false

    /** The horse starts no scripts. */
    @JvmStatic
    var skipCreatures = false

    /** The horse only plays idle animations. */
    @JvmStatic
    var idleOnly = false

    /** Extra factor on walking speed. */
    @JvmStatic
    fun speedScale(): Float = 1f

    /** A value whose listeners are called, in the order they were added, each time it changes. */
    class Observable<T>(initial: T) {
        private val listeners = mutableListOf<(T) -> Unit>()

        var value: T = initial
            set(newValue) {
                if (field == newValue) return
                field = newValue
                listeners.toList().forEach { if (it in listeners) it(newValue) }
            }

        fun add(listener: (T) -> Unit) {
            listeners.add(listener)
        }

        fun remove(listener: (T) -> Unit) {
            listeners.remove(listener)
        }
    }
}
