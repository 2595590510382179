package app.village

import app.scene.walk.WalkMap
import idle.DogHowlScript
import idle.DogLieScript
import idle.DogSitScript
import walk.DogWalkScript

/**
 * Debug: the dog is spawned afresh and put in the middle of the road, facing right, then sits, lies,
 * howls and walks once each.
 */
class DogTestbedScript : DogBase("dog_testbed") {
    init {
        flags = 1u
        isDebugLogging = true
    }

    override fun onEnter() {
        dog.activate()
        dog.levelId = WalkMap.Zone.ROAD
        dog.direction = 2
        dog.worldX = dog.getCornerPosition().center
        runScript(DogSitScript())
        runScript(DogLieScript())
        runScript(DogHowlScript())
        runScript(DogWalkScript())
        onScriptFinished()
    }
}
