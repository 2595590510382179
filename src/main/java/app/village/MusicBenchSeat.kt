/*
 * A bench target that is usable while anything listens to "music_play". It accepts any facing
 * within the -180 to 100 offsets and runs ListenMusicScript.
 */
package app.village

import script.Action
import animal.script.TargetLevelAnimal
import app.scene.walk.WalkMap

/**
 * Bench target that is available while music is playing.
 */
class MusicBenchSeat(private val script: DogBase) : TargetLevelAnimal(WalkMap.Zone.BENCH) {
    init {
        setLayer(34)
        setRadius(50f)
        setOffsets(arrayOf(-180f, 100f))
        setUseDirection(false)
        setExact(true)
    }

    override fun isAvailable(): Boolean {
        return script.getRunner().hasListeners("music_play")
    }

    override fun createScript(): Action {
        return ListenMusicScript()
    }
}
