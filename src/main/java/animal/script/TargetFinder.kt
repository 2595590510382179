/*
 * Picks a random intermediate waypoint on the straight line from the actor to a target, or null
 * when the target is under 250 units away in x or the random step would overshoot it. The
 * waypoint's z is interpolated along the line, and it is flagged as a waypoint that skips turning.
 */
package animal.script

import random.RandomSource
import app.actor.SpineActor
import village.SceneRoot
import village.ScriptSpineActor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

class TargetFinder(script: ScriptSpineActor) {
    private val script: ScriptSpineActor = script
    private var speed = 0.1f

    val actor: SpineActor
        get() = this.script.spineActor

    fun findIntermediate(target: SceneRoot): SceneRoot? {
        if (speed == 0f) return null
        val x = this.actor.worldX
        val z = this.actor.worldZ
        val targetX = target.getWorldX((this.actor.script as ScriptSpineActor).landscape, this.actor.direction)
        val targetZ = target.getWorldZ(this.actor.script as ScriptSpineActor)
        val deltaX = targetX - x
        if (abs(deltaX) < 250) return null
        // speed 0.1 gives 200 / 0.1 = 2000; a speed of 0.01 or less caps the distance at 1000.
        val maxDistance = if (speed > 0.01) 200f / speed else 1000f
        val random = RandomSource.DefaultRandom.nextFloat()

        // The step ranges from 50 up to maxDistance: with 2000 and a random 0.5, d = 1950 × 0.5 +
        // 50 = 1025.
        val d = max(0f, maxDistance - 50f) * random + 50f
        if (d > abs(deltaX)) return null

        val stepX = d * sign(deltaX)
        var subTargetZ = z
        if ( z != targetZ ){
            // With deltaX 3000, a step of 1025, z 0 and targetZ 300, the waypoint z is 1025 × 300
            // / 3000 = 102.5.
            subTargetZ = z + stepX * (targetZ - z) / deltaX
        }
        val subTarget = SceneRoot(stepX + x)
        subTarget.setTargetZ(subTargetZ)
        subTarget.setWaypoint(true)
        subTarget.setSkipTurn(true)
        return subTarget
    }
}
