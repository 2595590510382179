/*
 * A bench target for one human's seat, available while anything listens to that human's activity;
 * reaching it runs PoseChangeScript.
 */
package app.village

import script.Action
import animal.script.TargetLevelAnimal
import app.scene.walk.WalkMap
import bench.BenchSeats
import bus.HumanActivities
import village.Human
import village.SceneRoot

/**
 * Target bench that can be active when the given Human sits on it.
 */
class HumanBenchSeat(private val human: Human, private val script: DogBase) : TargetLevelAnimal(WalkMap.Zone.BENCH) {
    init {
        val benchZone = SceneRoot.Slot(1)

        setLayer(34)
        setRadius(50f)
        // The offsets run from 0 to the seat's end.
        setOffsets(arrayOf(0f, computeMaxX(human)))
        setDirection(1)
        setSlots(arrayOf(benchZone))
        setUseDirection(true)
        setExact(true)
    }

    /**
     * This takes the human's seat offset plus 18, so an offset of 60 gives 78; getValue throws if
     * the human has no seat offset.
     */
    private fun computeMaxX(human: Human): Float {
        val offset = BenchSeats.seatOffsets.getValue(human)
        return offset.toFloat() + 18
    }

    override fun isAvailable(): Boolean {
        return script.getRunner().hasListeners(HumanActivities.idOf(human))
    }

    override fun createScript(): Action {
        return PoseChangeScript(human)
    }
}
