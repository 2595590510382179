package app.cats

import script.Action
import app.grandma.scripts.GrandmaBenchScript
import cat.CatProfile
import movement.EndAction
import movement.SoundAction
import movement.SyncAction
import village.ScriptSpineActor
import app.actor.SpineActor
import navigation.NavGraph

/**
 * Pairs the cat-petting scripts on side A with the bench scripts on side B. Both sides start
 * together, and each thinking call queues one petting round.
 */
class CatPetting(a: ScriptSpineActor, b: ScriptSpineActor):
    ScriptPairSync(a, b, ScriptPairSync.StartMode.BOTH) {
    private var remaining = 2
    private var petCount = 0
    private var catDone = false
    override fun thinkingA(sa: ScriptSpineActor) {
        require(sa is CatProfile)
        // Two rounds are allowed. The call after the last round only queues EndAction and sets
        // catDone, which tells side B to end too.
        if (remaining == 0) {
            sa.controller.add(EndAction())
            catDone = true
            return
        }
        remaining--
        if (petCount != 2) {
            sa.hideCat()
            sa.enqueueCommand(SyncAction())
            sa.playSpeechScript("grandma/pet/call_cat")
            sa.enqueueCommand(SyncAction())

            val call = SoundAction("core/cat-01")
            call.setDelay(500)
            call.setVolume(.1f)
            sa.enqueueCommand(call)

            sa.playScript("grandma/pet/start")
            ++petCount
        }
        sa.enqueueCommand(SyncAction())

        val cat_purr = SoundAction("village/cat_purr_long.ogg")
        cat_purr.setDelay(500)
        sa.enqueueCommand(cat_purr)

        sa.playScript("grandma/pet/pet_cat")



        // This is true only on the last round, when the decrement above has just reached zero.
        if (remaining == 0) {
            sa.enqueueCommand(SyncAction())
            sa.playScript("grandma/pet/end")
            // after the last pet the cat comes back out and goes idle
            sa.runScript(object : Action() {
                override fun onStart() {
                    sa.showCat()
                    val cat = sa.actor
                    // Shifts the actor left by the rest position's x, scaled to the screen. For
                    // example, a rest x of 40 at scale 0.5 moves it 20 left.
                    cat.setScreenX(cat.screenX - CatProfile.getRestPosition().toArray()[0] * cat.screenScale)
                    cat.playAnimationOnce("idle/default")
                    finish()
                }
            })
        }
    }

    override fun thinkingB(sb: ScriptSpineActor) {
        check(sb is GrandmaBenchScript)
        // catDone is set only by thinkingA. Side B therefore ends on the round after A found no
        // rounds left.
        if (catDone) {
            sb.controller.add(EndAction())
            return
        }
        if (petCount != 2) {
            // Sets pseudo-Z to 64 past the second coordinate of that node's path.
            sb.activeSet.setPseudoZ(sb.nav.getNode(34).path.toArray()[1]+65-1)
            sb.enqueueCommand(SyncAction())
            sb.playScript("cat/pet/call")
            sb.enqueueCommand(SyncAction())
            sb.playScript("cat/pet/start")
            ++petCount
        }
        sb.enqueueCommand(SyncAction())
        sb.playScript("cat/pet/default")
        if (remaining == 0) {
            sb.enqueueCommand(SyncAction())
            sb.playScript("cat/pet/end")
        }
    }

    override fun onBeforeFinish() {
        val a = a
        check(a is CatProfile)
        if (a.isCatHidden())
            a.showCat()
        val b = b
        check(b is GrandmaBenchScript)
        // NaN replaces the pseudo-Z set in thinkingB.
        b.activeSet.setPseudoZ(Float.NaN)
    }
}

// The petting scene's own spellings of members of the pair, its scripts and the nav graph.
private val ScriptPairSync.a get() = scriptA
private val ScriptPairSync.b get() = scriptB
private fun ScriptSpineActor.playScript(name: String) = addPlayAnimation(name)
private fun ScriptSpineActor.ActiveSet.setPseudoZ(z: Float) { pseudoZ = z }
private fun SpineActor.playAnimationOnce(name: String) = playAnimation(0, name)
private fun NavGraph.getNode(index: Int) = getPoint(index)
private val NavGraph.Node.path get() = position
/** The actor's x on the screen: its world x at its screen scale. */
private val SpineActor.screenX get() = worldX * screenScale
private fun SpineActor.setScreenX(x: Float) { worldX = x / screenScale }
