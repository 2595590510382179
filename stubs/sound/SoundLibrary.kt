// Stand-in for the engine's sound library: the sounds that one scene creates from the landscape's
// sound manager, released together by dispose. Nothing is heard.
package sound

class SoundLibrary(private val manager: SoundManager) {
    private val sounds = mutableListOf<SoundHandle>()

    fun createSound(path: String): SoundHandle = manager.loadSound(path).also { sounds.add(it) }

    fun dispose() {
        sounds.forEach { it.stop() }
        sounds.clear()
    }
}

object SoundLibraryFactory {
    fun create(manager: SoundManager): SoundLibrary = SoundLibrary(manager)
}
