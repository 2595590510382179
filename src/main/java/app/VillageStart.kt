package app

import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scripting.Script
import village.VillageLandscape
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** How long the clock runs after each village command (ms). */
private const val COMMAND_MS = 60_000L

private fun actorOf(spine: SpineObject): String = spine.parent?.name ?: "-"

/**
 * Loads the village (its arena starts the actors) and prints each animation an actor starts,
 * each event and each script that starts and ends. Every line typed on standard input goes to
 * the arena as a command, then the clock runs for a while; at the end of input the landscape is
 * detached and disposed.
 */
internal fun runVillage(): Int {
    val village = VillageLandscape()
    host(village)
    SpineObject.onAnimationStart.add<SpineAnimationEvent> { println("  ${actorOf(it.spine)} track ${it.track}: ${it.name}") }
    SpineObject.onAnimationEvent.add<SpineAnimationEvent> { println("  ${actorOf(it.spine)} event ${it.name}") }
    LandscapeActor.onScriptStart.add<Script> { println("  ${it.host?.name} starts ${it.javaClass.simpleName}") }
    LandscapeActor.onScriptEnd.add<Script> { println("  ${it.host?.name} ends ${it.javaClass.simpleName}") }
    println("village: attach")
    village.attach()
    tick(1000)
    for (line in generateSequence(::readLine)) {
        val command = line.trim()
        if (command.isEmpty()) continue
        println("village: $command")
        if (!village.arena.handleCommand(command)) println("village: $command refused")
        tick(COMMAND_MS)
    }
    println("village: detach and dispose")
    village.detach()
    village.dispose()
    return 0
}
