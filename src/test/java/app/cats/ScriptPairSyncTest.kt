/*
 * Tests ScriptPairSync. It gives each of two actors' scripts a part built by thinkingA and
 * thinkingB, holds each side at SyncAction until both reach it, and hands each script back once
 * EndAction ends its part. The Idler's log lines show that a script has its own behaviour back.
 * Cancelling a side ends the pair, which releases both actors' scene and any activity not yet
 * finished.
 */
package app.cats

import app.actor.SpineActor
import app.landscape.LandscapeView
import movement.EndAction
import movement.SyncAction
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import scene.PlayableScene
import village.ScriptSpineActor

class ScriptPairSyncTest {
    private val view = LandscapeView(PlayableScene().apply { dirUrl = "assets://village" })

    private fun loadedActor(name: String): SpineActor {
        val actor = SpineActor(view)
        actor.name = name
        actor.skeletonName = name
        actor.loadAsync()
        SimulatedClock.advance(48)
        return actor
    }

    /** A script that idles on its own: whenever its queue is empty it notes it and waits. */
    private class Idler(private val log: MutableList<String>, id: String = "idler") : ScriptSpineActor(id) {
        /**
         * The 100 ms delay is the only queued step, so a script with nothing else to do logs about
         * every 100 ms.
         */
        override fun onUpdate() {
            log.add("$scriptId idle")
            addDelay(100)
        }
    }

    /** Each side plays its clip (B after a delay), meets the other, plays one more clip, then ends its part. */
    private class Pair(a: ScriptSpineActor, b: ScriptSpineActor, private val log: MutableList<String>) :
        ScriptPairSync(a, b, StartMode.BOTH) {
        override fun thinkingA(s: ScriptSpineActor) = play(s, "a", "walk/end")

        override fun thinkingB(s: ScriptSpineActor) {
            s.addDelay(800)
            play(s, "b", "idle/0")
        }

        /**
         * The same clip plays before and after the meeting, and "met" is logged only after
         * SyncAction has let this side through.
         */
        private fun play(s: ScriptSpineActor, side: String, clip: String) {
            s.addPlayAnimation(clip)
            s.enqueueCommand(SyncAction())
            s.addCallbackNow { log.add("$side met") }
            s.addPlayAnimation(clip)
            s.enqueueCommand(EndAction())
        }
    }

    /** Each side (B after a delay) meets the other and ends its part right there, as the bench sleep does. */
    private class Meet(a: ScriptSpineActor, b: ScriptSpineActor, private val log: MutableList<String>) :
        ScriptPairSync(a, b, StartMode.BOTH) {
        override fun thinkingA(s: ScriptSpineActor) = meet(s)

        override fun thinkingB(s: ScriptSpineActor) {
            s.addDelay(800)
            meet(s)
        }

        /**
         * No clip follows the meeting. The side ends its part right after logging, so its partner
         * may still be checking its own SyncAction when this side ends.
         */
        private fun meet(s: ScriptSpineActor) {
            s.enqueueCommand(SyncAction())
            s.addCallbackNow { log.add("${s.scriptId} met") }
            s.enqueueCommand(EndAction())
        }
    }

    /**
     * Each name is both the script id and the skeleton that is loaded, and each script starts on
     * its own freshly loaded actor.
     */
    private fun idlers(log: MutableList<String>, vararg names: String): List<Idler> =
        names.map { Idler(log, it).also { s -> loadedActor(it).runScript(s) } }

    @Test
    fun aSideEndingItsPartAtTheMeetingLetsThePartnerPass() {
        val log = ArrayList<String>()
        val (a, b) = idlers(log, "grandpa", "grandma")
        log.clear()
        Meet(a, b, log).start()
        // B's 800 ms delay makes A arrive first; 1200 ms covers that delay and both meetings.
        SimulatedClock.advance(1200)
        // B ends its part as soon as it has met A, which still has to see that it has met B.
        assertTrue(log.toString(), log.containsAll(listOf("grandma met", "grandpa met", "grandpa idle", "grandma idle")))
    }

    @Test
    fun anEndedPairNoLongerHearsItsScripts() {
        val log = ArrayList<String>()
        val (a, b, c) = idlers(log, "grandpa", "grandma", "dog")
        val first = Meet(a, b, log)
        first.start()
        SimulatedClock.advance(1200)
        log.clear()
        // B, idle again, is now paired with the dog's script C, whose 800 ms delay keeps B waiting
        // at the meeting.
        Meet(b, c, log).start()
        SimulatedClock.advance(300)
        // A's end after its part is nothing to the first pair, so B still waits for C.
        a.cancel()
        SimulatedClock.advance(200)
        // At 500 ms C's 800 ms delay is still running, so B has not met C yet. The first pair also
        // does not report itself finished.
        assertFalse(first.isFinished || "grandma met" in log)
        SimulatedClock.advance(500)
        // By 1000 ms C is past its delay and both sides of the second pair have met.
        assertTrue(log.toString(), log.containsAll(listOf("grandma met", "dog met")))
    }

    @Test
    fun bothSidesPlayInStepThenGoBackToTheirOwnScripts() {
        val log = ArrayList<String>()
        val a = Idler(log)
        val b = Idler(log)
        loadedActor("grandpa").runScript(a)
        loadedActor("grandma").runScript(b)
        SimulatedClock.advance(50)
        log.clear()
        Pair(a, b, log).start()
        // A's clip is over after a second, but A waits for B's.
        SimulatedClock.advance(1400)
        assertTrue(log.isEmpty())
        SimulatedClock.advance(600)
        // By 2000 ms B has reached SyncAction, and both sides log their meeting.
        assertTrue(log.containsAll(listOf("a met", "b met")))
        SimulatedClock.advance(1200)
        // Ended parts hand each script back to its own behaviour.
        assertTrue(log.toString(), log.containsAll(listOf("a met", "b met", "idler idle")))
        // Both Idlers are still running after their parts end.
        assertTrue(a.isRunning && b.isRunning)
    }

    @Test
    fun aCancelledSideIsReadyAndEndsThePair() {
        val log = ArrayList<String>()
        val a = Idler(log)
        val b = Idler(log)
        loadedActor("grandpa").runScript(a)
        loadedActor("grandma").runScript(b)
        val pair = Pair(a, b, log)
        pair.start()
        SimulatedClock.advance(100)
        a.cancel()
        // Cancelling A marks A's side ready while B is still in its part, and that alone finishes
        // the pair.
        assertTrue(pair.isActorAReady)
        assertFalse(pair.isActorBReady)
        assertTrue(pair.isFinished)
    }

    @Test
    fun anEndedPairLetsGoOfItsActorsAndOfTheActivityOneFinished() {
        val log = ArrayList<String>()
        val a = Idler(log)
        val b = Idler(log)
        val grandpa = loadedActor("grandpa").also { it.runScript(a) }
        val grandma = loadedActor("grandma").also { it.runScript(b) }
        val pair = Pair(a, b, log)
        for (actor in listOf(grandpa, grandma)) {
            actor.scene = pair
            actor.setGoingActivity("pair")
        }
        // Grandma's activity is finished before the pair starts, so only grandpa still holds
        // "pair" when the pair ends.
        grandma.finishActivity()
        pair.start()
        SimulatedClock.advance(100)
        a.cancel()
        // Ending the pair clears both actors' scene. Grandpa keeps his going activity, and
        // grandma, whose activity was already finished, has none.
        assertTrue(grandpa.scene == null && grandma.scene == null)
        assertTrue(grandpa.isActivity("pair"))
        assertFalse(grandma.hasActivity())
    }

    @Test
    fun anActorsSideIsTheSubScriptItRunsAtTheStart() {
        val log = ArrayList<String>()
        val role = Idler(log, "role")
        val grandpa = loadedActor("grandpa")
        grandpa.runScript(object : ScriptSpineActor("outer") {
            override fun onStart() {
                runScript(role)
                // The outer script starts the role script and then finishes, so the role is the
                // script grandpa is left running.
                onScriptFinished()
            }
        })
        val grandma = loadedActor("grandma")
        val own = Idler(log, "own").also { grandma.runScript(it) }
        SimulatedClock.advance(100)
        val scene = object : ScriptPairSync(grandpa, grandma) {
            override fun thinkingA(s: ScriptSpineActor) = s.addCallbackNow { log.add("${s.scriptId} plays") }
            override fun thinkingB(s: ScriptSpineActor) = s.addCallbackNow { log.add("${s.scriptId} plays") }
        }
        scene.start()
        // Built from actors, the pair takes the script each one runs at start: the role sub-script
        // for grandpa and the Idler for grandma.
        assertSame(role, scene.scriptA)
        assertSame(own, scene.scriptB)
        SimulatedClock.advance(100)
        assertTrue(log.toString(), log.containsAll(listOf("role plays", "own plays")))
    }
}
