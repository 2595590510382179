/*
 * Base for horse scripts. It holds the walk target, chooses crossfade durations between animation
 * pairs, and offers three step actions. The steps put pasture step animations on body track 0 or a
 * head overlay on track 2. The two walk steps also forward each frame to Horse.updateTracks(2), so
 * overlay timers keep firing during steps.
 */
package app.horse

import movement.ScriptAction
import animal.script.ScriptDog
import geom.Vector2

abstract class HorseScriptBase : ScriptDog("horse") {

  /**
   * Where the horse heads, relative to the landscape origin.
   */
  var target = Vector2()

  /**
   * The horse is spawned (set up and shown) once its skeleton is loaded.
   */
  override fun onLoad() {
    // A hidden actor stays inactive after loading.
    if (!actor.isHidden) actor.activate()
  }

  override fun getMixDuration(cur: String, next: String): Float {
    // The first matching branch wins, so order matters. Grass pinching in either slot gets 0.8
    // before the tracks rule is checked, and run/end into a pasture step gets 0.4 before the
    // general 0.2 for that step.
    return when  {
      "walk/default" == cur && "walk/turn" == next -> {
        0.2f
      }

      "walk/default" == cur && "walk/end" == next -> {
        0.1f
      }

      Horse.animationNames[2] == cur || Horse.animationNames[2] == next -> {
        0.8f
      }

      "walk/default" == cur && next.startsWith("tracks/") -> {
        0.25f
      }

      "run/default" == cur && "run/turn" == next -> {
        0.5f
      }

      "run/default" == cur && "run/end" == next -> {
        0.25f
      }

      "run/end" == cur && Horse.animationNames[0] == next -> {
        0.4f
      }

      Horse.animationNames[0] == next -> {
        0.2f
      }

      Horse.animationNames[3] == next -> {
        0.2f
      }

      "walk/turn" == next -> {
        0.35f
      }

      else -> {
        super.getMixDuration(cur, next)
      }
    }
  }

  protected val horse: Horse
    get() = this.actor as Horse

  companion object

  /** The same as [sensor]. */
  val soundPlayer get() = sensor

  inner class WalkRightStep : ScriptAction() {
    override val stepName: String = "walk_right_step"

    override fun update(delta: Float) {
      updateTrack(0, delta)
      horse.updateTracks(2)
    }

    override fun onStart() {
      this@HorseScriptBase.actor.isVisible = true
      this@HorseScriptBase.tracks.setAnimation(0, Horse.animationNames[0], false)
      // Only the right step backdates the head timer, so a head overlay follows almost at once.
      horse.resetTrack(2)
    }
  }

  inner class WalkLeftStep : ScriptAction() {
    override val stepName: String = "walk_left_step"

    override fun update(delta: Float) {
      updateTrack(0, delta)
      horse.updateTracks(2)
    }

    override fun onStart() {
      this@HorseScriptBase.actor.isVisible = true
      this@HorseScriptBase.tracks.setAnimation(0, Horse.animationNames[1], false)
    }
  }

  inner class PastureStopStep : ScriptAction() {
    override val stepName: String = "walk_pasture_stop"

    override fun update(delta: Float) {
      // Advances only the head track. The body track is left as it was.
      updateTrack(2, delta)
    }

    override fun onStart() {
      this@HorseScriptBase.tracks.setAnimation(2, "tracks/head_up", false)
    }
  }
}
