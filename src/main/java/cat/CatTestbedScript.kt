package cat

import app.scene.walk.WalkMap
import village.cat.action.CatIdleAction
import village.cat.action.CatLickBackAction
import village.cat.action.CatLickFrontAction

/**
 * Debug: the cat is spawned afresh in the middle of the road, facing right, then idles, licks its
 * front and licks its back once each.
 */
class CatTestbedScript : CatScript() {
    init {
        flags = 1u
        isDebugLogging = true
    }

    override fun onEnter() {
        val cat = cat
        cat.activate()
        cat.levelId = WalkMap.Zone.ROAD
        cat.direction = 2
        cat.worldX = cat.getCornerPosition().center
        runScript(CatIdleAction())
        runScript(CatLickFrontAction())
        runScript(CatLickBackAction())
        onScriptFinished()
    }
}
