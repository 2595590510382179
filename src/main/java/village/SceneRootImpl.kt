package village

/**
 * The fallback root: it has no place of its own, so running it (ScriptWrapper) takes the actor
 * nowhere; when enabled it releases the actor from its activity.
 */
class SceneRootImpl : SceneRoot(-1) {
    var isEnabled = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    /** The same as [setEnabled], under the name the wander scene uses. */
    fun setLooping(enabled: Boolean) = setEnabled(enabled)

    /** The same as [setEnabled], under the name the feed scenes use. */
    override fun setRun(run: Boolean) = setEnabled(run)
}
