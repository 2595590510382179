package app.actor

/**
 * One animation request for a track: [isOverlay] plays it added on top of what the track already
 * plays (a later part of a sequence), [reverse] plays it backwards from its end, [start] is the
 * start time in seconds, a NaN [mixDuration] leaves the crossfade to the player, and [scaleX]
 * scales the playback speed.
 */
data class AnimationData(
    val name: String,
    val loop: Boolean = false,
    val isOverlay: Boolean = false,
    val reverse: Boolean = false,
    val start: Float = 0f,
    val mixDuration: Float = Float.NaN,
    val scaleX: Float = 1f,
)
