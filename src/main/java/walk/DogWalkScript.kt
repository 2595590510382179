package walk

import animal.script.GoToTargetScript
import app.village.DogBase
import util.ItemUtil
import util.RandomUtil
import village.SceneRoot

/** The dog walks on 100 to 300 world units the way it faces, staying within the viewport's corners. */
class DogWalkScript : DogBase() {
    override fun onEnter() {
        val range = dog.getCornerPosition()
        val x = dog.worldX + ItemUtil.sign(dog.direction) * RandomUtil.range(100f, 300f)
        runScript(GoToTargetScript(SceneRoot(x.coerceIn(range.start, range.end), dog.levelId)))
        onScriptFinished()
    }
}
