/*
 * Runs one of five console demos, picked by the first command-line argument, and exits with status
 * 2 when the argument names none of them. Each run builds its scene, moves the shared
 * SimulatedClock forward so the scene can update, and prints the display tree or chosen state. The
 * terminal and bridge runs change the scene context between ticks (sun elevation, location name,
 * wind speed) and print again, so each change shows in the next printout. The walk run plays three
 * scenes in turn on one TrackPlayer, and the village run takes its commands from standard input
 * until input ends.
 */
package app

import app.bridge.HorseBridgeScene
import app.house.House
import app.scene.walk.BackyardToBenchScene
import app.scene.walk.RoadToTreeScene
import app.scene.walk.TreeScene
import app.terminal.TerminalLandscape
import render.SimulatedClock
import rs.lib.mp.spine.SpineAnimationEvent
import rs.lib.mp.spine.SpineObject
import scripting.Script
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.PlayableScene
import stage.ScriptNode
import text.TextField
import track.TrackPlayer
import village.SceneRoot
import village.VillageLandscape
import village.scene.VillageScene
import kotlin.system.exitProcess
import landscape.DisplayObject as Part
import rs.lib.mp.pixi.DisplayObject as Node

/**
 * The host's part: builds the stand-in landscape on the simulated clock, loads the piece named
 * on the command line, attaches it, ticks frames and prints what happens, then detaches and
 * disposes it.
 */
fun main(args: Array<String>) {
    // With no arguments firstOrNull gives null, which falls through to the else branch and is
    // printed as "(none)".
    val code = when (val piece = args.firstOrNull()) {
        "terminal" -> runTerminal()
        "bridge" -> runBridge()
        "stage" -> runStage()
        "walk" -> runWalk()
        "village" -> runVillage()
        else -> {
            println("unknown piece ${piece ?: "(none)"}; pieces: terminal, bridge, stage, walk, village")
            2
        }
    }
    // Every run function returns 0, so only an unknown piece reaches exitProcess, with status 2.
    if (code != 0) exitProcess(code)
}

private fun tick(ms: Long) {
    // The clock advances before the time is printed, so the printed time already includes this
    // tick.
    SimulatedClock.advance(ms)
    println("[${SimulatedClock.now} ms]")
}

private fun host(scene: PlayableScene) {
    scene.onTrace.add<String> { println("  $it") }
}

private fun printParts(part: Part, indent: String = "  ") {
    // The z value is printed only when it is nonzero, and a part with a null name prints "-".
    val z = if (part.z != 0f) " z=${part.z}" else ""
    println("$indent${part.javaClass.simpleName} ${part.name ?: "-"}$z")
    part.children.forEach { printParts(it, "$indent  ") }
}

/**
 * Searches depth-first in child order and returns the first TextField found, or null when there is
 * none.
 */
private fun findText(node: Node): TextField? = when (node) {
    is TextField -> node
    is DisplayObjectContainer -> node.children.firstNotNullOfOrNull { findText(it) }
    else -> null
}

private fun printTerminal(terminal: TerminalLandscape) {
    val label = findText(terminal.container)
    println("label: \"${label?.getText()}\" at (${label?.x}, ${label?.y})")
    println("lights_mc visible: ${terminal.container.getChildByName("lights_mc").visible}")
    println("effects: " + terminal.effects.joinToString { "${it.name} on ${it.target.name}" })
}

private fun runTerminal(): Int {
    val scene = PlayableScene()
    host(scene)
    // Registers the child clip names of terminal_mc in the scene's library before the scene is
    // attached.
    scene.library["terminal_mc"] = listOf("body_mc", "snow_mc", "lights_mc")
    scene.context.location.name = "Helsinki"
    val terminal = TerminalLandscape()
    scene.view.layerContainer.add(terminal)
    println("terminal: attach by day")
    scene.attach()
    tick(100)
    printParts(scene.view.layerContainer)
    printTerminal(terminal)
    println("terminal: night falls")
    // An elevation of -12 degrees puts the sun below the horizon, which is the night this step
    // prints.
    scene.context.setSunElevation(-12f)
    tick(100)
    printTerminal(terminal)
    println("terminal: location changes")
    scene.context.setLocationName("Tampere")
    tick(100)
    printTerminal(terminal)
    println("terminal: detach and dispose")
    scene.detach()
    scene.dispose()
    return 0
}

/**
 * Tests the part itself before its children, so the first match in depth-first order wins.
 */
private fun findPart(part: Part, test: (Part) -> Boolean): Part? =
    if (test(part)) part else part.children.firstNotNullOfOrNull { findPart(it, test) }

private fun printLanterns(scene: HorseBridgeScene) {
    // The cast needs a House somewhere in the layer tree, because a null result cannot be cast to
    // House.
    val house = findPart(scene.view.layerContainer) { it is House } as House
    println("house tilt: ${house.tilt}")
    for (lantern in house.children) {
        val on = lantern.container.getChildByName("on_mc").visible
        // A lantern without an mc prints its stick angle as "null".
        println("${lantern.name}: stick angle ${lantern.mc?.rotation}, light ${if (on) "on" else "off"}")
    }
}

private fun runBridge(): Int {
    val scene = HorseBridgeScene()
    host(scene)
    scene.library["lantern1_mc"] = listOf("on_mc", "off_mc")
    scene.library["lantern2_mc"] = listOf("on_mc", "off_mc")
    println("bridge: attach")
    scene.attach()
    tick(100)
    printParts(scene.view.layerContainer)
    println("wind model playing: ${scene.windModel.isPlaying}")
    printLanterns(scene)
    println("bridge: wind rises to 12 m/s")
    scene.context.setWindSpeed(12f)
    tick(100)
    printLanterns(scene)
    println("bridge: night falls")
    scene.context.setSunElevation(-12f)
    tick(100)
    printLanterns(scene)
    println("bridge: detach and dispose")
    scene.detach()
    scene.dispose()
    return 0
}

private fun runStage(): Int {
    val scene = VillageScene("village/stage")
    println("stage: build")
    scene.build()
    tick(100)
    println("container ${scene.getContainer().name}: " + scene.getContainer().children.joinToString { "${it.name} width ${it.width} at y ${it.y}" })
    scene.items.forEach { println("item: $it") }
    printNode(scene.rootNode.scriptRoot, "")
    println("door1: ${scene.door1}")
    println("door2: ${scene.door2}")
    println("stage: dispose")
    scene.dispose()
    return 0
}

/**
 * Each level of nesting adds two spaces of indent, and a node's items are printed before its child
 * nodes.
 */
private fun printNode(node: ScriptNode, indent: String) {
    println("${indent}node ${node.name}")
    node.items.forEach { println("$indent  $it") }
    node.nodes.forEach { printNode(it, "$indent  ") }
}

/** Plays the three walk scenes in turn: each scene's spot and roots, then its steps as they play. */
private fun runWalk(): Int {
    val player = TrackPlayer()
    for (scene in listOf(RoadToTreeScene(1f), TreeScene(1f), BackyardToBenchScene(1f))) {
        println("walk: ${scene.javaClass.simpleName} at ${scene.zone}")
        for (root in scene.roots) {
            println("  root: nav ${root.navIndex}, delay ${root.delay} ms, targets ${root.targets.joinToString()}")
        }
        var done = false
        // The second lambda prints each step as it plays, and the trailing lambda runs when the
        // scene ends, which sets done.
        scene.play(player, { step ->
            val what = when {
                // The entry and exit transitions are matched by identity, so only the exact
                // instances the scene returns get these labels.
                step === scene.getEntryTransition() -> "entry transition $step"
                step === scene.getExitTransition() -> "exit transition $step"
                step is SceneRoot -> "root nav ${step.navIndex}: waits ${step.delay} ms"
                else -> "$step"
            }
            println("  [${SimulatedClock.now} ms] $what")
        }) { done = true }
        // Runs the clock in 16 ms frames until the end callback fires. For example, a scene that
        // ends at 1000 ms takes 63 frames and stops at 1008 ms.
        while (!done) SimulatedClock.advance(16)
        println("  [${SimulatedClock.now} ms] ${scene.javaClass.simpleName} done")
    }
    return 0
}

/** How long the clock runs after each village command (ms). */
private const val COMMAND_MS = 600_000L

/**
 * Names the actor by the spine object's parent, or prints "-" when there is no parent.
 */
private fun actorOf(spine: SpineObject): String = spine.parent?.name ?: "-"

/**
 * Loads the village (its arena starts the actors) and prints each animation an actor starts,
 * each event and each script that starts and ends. Every line typed on standard input goes to
 * the arena as a command, then the clock runs for a while; at the end of input the landscape is
 * detached and disposed.
 */
private fun runVillage(): Int {
    val village = VillageLandscape()
    host(village)
    // These listeners are registered on the class-wide signals, so they report every spine object
    // and script, not only those of this landscape.
    SpineObject.onAnimationStart.add<SpineAnimationEvent> { println("  ${actorOf(it.spine)} track ${it.track}: ${it.name}") }
    SpineObject.onAnimationEvent.add<SpineAnimationEvent> { println("  ${actorOf(it.spine)} event ${it.name}") }
    Script.onAnyStart.add<Script> { println("  ${it.host?.name} starts ${it.javaClass.simpleName}") }
    Script.onAnyEnd.add<Script> { println("  ${it.host?.name} ends ${it.javaClass.simpleName}") }
    println("village: attach")
    village.attach()
    tick(1000)
    // readLine returns null at the end of input, which ends the sequence. A blank line is skipped
    // without running the clock.
    for (line in generateSequence(::readLine)) {
        val command = line.trim()
        if (command.isEmpty()) continue
        println("village: $command")
        // When the arena refuses a command it is reported, but the clock still runs for
        // COMMAND_MS.
        if (!village.arena.handleCommand(command)) println("village: $command refused")
        tick(COMMAND_MS)
    }
    println("village: detach and dispose")
    village.detach()
    village.dispose()
    return 0
}
