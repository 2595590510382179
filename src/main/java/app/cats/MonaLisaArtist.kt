/*
 * Runs a painting scene between an artist script (side A) and a bench script (side B), started as
 * the given StartMode says. Side A queues a start speech and then six rounds. Each round holds a
 * paint idle, sometimes preceded by an optional idle. One last optional idle follows, then a sync,
 * a finish speech, a move and an end. Side B queues a start speech and an idle, then syncs and
 * waits with DelayAction(3000). It reacts twice and ends.
 */
package app.cats

import app.grandma.scripts.GrandmaBenchScript
import app.grandpa.GrandpaArtistScript
import movement.DelayAction
import movement.EndAction
import movement.MoveBehavior
import movement.SyncAction
import village.ScriptSpineActor
import kotlin.random.Random

class MonaLisaArtist(a: ScriptSpineActor, b: ScriptSpineActor, startNow: ScriptPairSync.StartMode): ScriptPairSync(a, b, startNow) {
    override fun thinkingA(gpa: ScriptSpineActor) {
        require(gpa is GrandpaArtistScript)
        val g: GrandpaArtistScript = gpa
        g.enqueueCommand(g.Speech("artist/monalisa/start"))
        // Indices 0 to 5 are read from both lists here, and index 6 below, so optionalIdles needs
        // at least seven entries.
        for (i in 0..5) {
            // nextInt(3) returns 0, 1 or 2, so each optional idle is queued with a one-in-three
            // chance.
            if (Random.nextInt(3) == 0)
                g.enqueueCommand(g.Speech(GrandpaArtistScript.optionalIdles[i]))
            g.enqueueCommand(g.Speech(GrandpaArtistScript.idles[i]))
        }
        g.enqueueCommand(g.Speech(GrandpaArtistScript.optionalIdles[6]))

        g.enqueueCommand(SyncAction())
        g.enqueueCommand(g.Speech("artist/monalisa/finish"))
        g.enqueueCommand(MoveBehavior(9, MoveBehavior.MoveType.MOVE))
        g.enqueueCommand(EndAction())
    }

    override fun thinkingB(sb: ScriptSpineActor) {
        require(sb is GrandmaBenchScript) { "grandma on bench expected" }
        val g: GrandmaBenchScript = sb
        g.enqueueCommand(g.Speech("monalisa/start"))
        g.enqueueCommand(g.Speech("monalisa/idle"))
        g.enqueueCommand(SyncAction())
        g.enqueueCommand(DelayAction(3000))
        g.enqueueCommand(g.Speech("monalisa/reaction"))
        g.enqueueCommand(g.Speech("monalisa/reaction"))
        g.enqueueCommand(EndAction())
    }
}

/**
 * Speech wraps an action id in an ArtistAction for the artist script to enqueue.
 */
private fun GrandpaArtistScript.Speech(actionId: String) = ArtistAction(actionId)

private val GrandpaArtistScript.Companion.optionalIdles get() = monaLisaIdleAnims

private val GrandpaArtistScript.Companion.idles get() = monaLisaPaintAnims
