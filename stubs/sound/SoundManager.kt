// Stand-in for the engine's sound manager: it hands out a handle for each sound file asked for.
// Nothing is heard.
package sound

class SoundManager {
    fun loadSound(path: String): SoundHandle = SoundHandle(path)
}
