/*
 * Builds a VillageScene from "village/stage" at half base scale, then checks the shadow clip in
 * its container, its sprites and clock, and the script node tree with the two doors it holds.
 */
package village.scene

import decor.Clock
import display.Sprite
import org.junit.Assert.assertEquals
import org.junit.Test
import script.ScriptCommand

class VillageSceneTest {
    @Test
    fun buildsShadowGarlandsClockDoorsAndScriptNodes() {
        val scene = VillageScene("village/stage")
        scene.baseScale = 0.5f
        scene.build()
        assertEquals("shadow", scene.getContainer().children.single().name)
        val sprites = scene.items.filterIsInstance<Sprite>()
        // Sprites are compared in item order: the first is on layer 2 at full alpha, the second on
        // layer 4 at half alpha.
        assertEquals(listOf(2 to 1f, 4 to 0.5f), sprites.map { it.layer to it.alpha })
        assertEquals(310f, (scene.items.last() as Clock).width)

        val root = scene.rootNode.scriptRoot
        // Top-level nodes only; w8 and w9 are nested under w7.
        assertEquals(listOf(1, 3, 4, 5, 7, 10, 12, 14, 15).map { "w$it" }, root.nodes.map { it.name })
        assertEquals("w2", (root.getNode("w1").items.single() as ScriptCommand).target)
        assertEquals(listOf("w8", "w9"), root.getNode("w7").nodes.map { it.name })

        assertEquals(listOf(scene.door1, scene.door2), root.getNode("w14").items)
        assertEquals(listOf(276f, 515f), scene.door1.position.toArray().toList())
        // The doors share y 515 and stand 21 apart in x (297 - 276).
        assertEquals(listOf(297f, 515f), scene.door2.position.toArray().toList())
        assertEquals(listOf(8, 4), listOf(scene.door1.zOrder, scene.door2.zOrder))
        assertEquals(listOf(0f, 120f), listOf(scene.door1.settings.time, scene.door2.settings.time))
        assertEquals("door_open-02", scene.door2.openAnimation)
    }
}
