/*
 * Village scene that passes 310f to Scene and reuses that value for the garland widths and the
 * clock. The constructor adds a shadow, two garland sprites and a clock. buildScene() wires script
 * nodes under the script root and places two doors. The doors are kept in lateinit fields, so
 * reading door1 or door2 before buildScene() has run throws UninitializedPropertyAccessException.
 */
package village.scene

import script.ScriptCommand
import geom.Vector2
import decor.Clock
import stage.Scene
import stage.SceneObject
import effects.Effects
import display.Sprite

class VillageScene(path: String) : Scene(path, 310f) {

    lateinit var door1: SceneObject
    lateinit var door2: SceneObject

    init {
        Effects.shadow.attach(this, 228f, 6f, getContainer())


        val garland = Sprite("garlandStatic")
        garland.setWidth(310f)
        garland.setLayer(2)
        add(garland)


        // This garland sits on layer 4, against the static garland's layer 2, and at alpha 0.5.
        val garlandTop = Sprite("garland")
        garlandTop.setWidth(310f)
        garlandTop.setLayer(4)
        garlandTop.alpha = 0.50f
        add(garlandTop)


        val clock = Clock("clock", 310f)
        add(clock)

    }

    override fun buildScene() {
        val root = rootNode.scriptRoot

        val placeWASD = root.addNode("w1")
        placeWASD.add( ScriptCommand(placeWASD, "w2"))


        root.addNode("w3")

        root.getNode("w4")

        root.attach(root.getNode("w5"), "w6")

        val placePlayer = root.getNode("w7")
        root.attach(placePlayer, "w8")

        root.attach(placePlayer, "w9")


        root.attach(root.getNode("w10"), "w11")


        root.attach(root.getNode("w12"), "w13")

        val placeObjects = root.getNode("w14")

        val door1 = SceneObject(placeObjects, "door1");
        this.door1 = door1
        door1.openAnimation = "door_open-02";
        door1.closeAnimation = "door_close-01";
        // py is shared, so both doors get the same height. Each coordinate is multiplied by
        // scale0().
        val py = 1030f;
        door1.setPosition(Vector2(552f * scale0(), py * scale0()));
        // This works out to 8 here and to 4 for door2.
        door1.zOrder = 9 - 1;
        door1.settings.setLayer(2)

        placeObjects.add(door1);


        val door2 = SceneObject(placeObjects, "door2");
        this.door2 = door2
        door2.openAnimation = "door_open-02";
        door2.closeAnimation = "door_close-01";
        door2.setPosition(Vector2(594f * scale0(), py * scale0()));
        door2.zOrder = 5 - 1;
        // Only door2 gets setTime(120f); door1's settings change only in layer.
        door2.settings.setTime(120f);
        door2.settings.setLayer(2)
        placeObjects.add(door2);


        val followCamera = root.getNode("w15")
        root.attach(followCamera,"w16")

    }


}
