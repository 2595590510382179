/*
 * Exercises ScriptSpineActor's command queue and the actions built on it against loaded Spine
 * actors and a simulated clock. The tests cover the enter, start and update hooks with queued
 * callbacks, animations, delays and sync points, a walk to a role's target, and RoleScript waiting
 * for its role and placing actors at their activity. Each test advances the clock in steps sized
 * to fall just before or just after an expected moment, then checks logs, tracks, positions or
 * finished flags.
 */
package village

import app.actor.SpineActor
import app.landscape.LandscapeView
import movement.AnimationAction
import movement.DelayAction
import movement.EndAction
import movement.SyncAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import render.SimulatedClock
import role.RoleScript
import scene.PlayableScene
import script.Action

class ScriptSpineActorTest {
    private val view = LandscapeView(PlayableScene().apply { dirUrl = "assets://village" })

    /**
     * Creates an actor whose skeleton shares its name and gives the asynchronous load 48 ms on the
     * clock before the actor is used.
     */
    private fun loadedActor(name: String): SpineActor {
        val actor = SpineActor(view)
        actor.name = name
        actor.skeletonName = name
        actor.loadAsync()
        SimulatedClock.advance(48)
        return actor
    }

    @Test
    fun queueRunsInOrderThenTheScriptEnds() {
        val log = ArrayList<String>()
        // onEnter's callback is expected to run before onStart. onStart queues an animation, a
        // callback, a 500 ms delay and another callback, and onUpdate is reached only after that
        // queue drains, where it ends the script.
        val script = object : ScriptSpineActor("order") {
            override fun onEnter() {
                log.add("enter")
                addCallbackNow { log.add("entry") }
            }

            override fun onStart() {
                log.add("start")
                addPlayAnimation("walk/end")
                addCallbackNow { log.add("played") }
                addDelay(500)
                addCallbackNow { log.add("waited") }
            }

            override fun onUpdate() {
                log.add("idle")
                onScriptFinished()
            }
        }
        var ended = false
        loadedActor("grandpa").runScript(script) { ended = true }
        SimulatedClock.advance(900)
        // At 900 ms walk/end is still playing, so only the entry hooks have logged.
        assertEquals(listOf("enter", "entry", "start"), log)
        SimulatedClock.advance(300)
        assertEquals(listOf("enter", "entry", "start", "played"), log)
        // The delay counts 500 ms on the clock from the end of the animation.
        SimulatedClock.advance(250)
        // Played was logged by 1200 ms, and 250 ms more is still short of the 500 ms delay, so the
        // script has not ended.
        assertFalse(ended)
        SimulatedClock.advance(250)
        assertEquals(listOf("enter", "entry", "start", "played", "waited", "idle"), log)
        assertTrue(ended && script.isFinished)
    }

    @Test
    fun animationActionEndsWhenItsTrackCompletes() {
        val actor = loadedActor("dog")
        val play = AnimationAction("sit/howls")
        val script = object : ScriptSpineActor("anim") {
            override fun onStart() = enqueueCommand(play)
        }
        actor.runScript(script)
        SimulatedClock.advance(500)
        assertEquals("sit/howls", actor.trackNames[0])
        assertFalse(play.isFinished)
        SimulatedClock.advance(600)
        assertTrue(play.isFinished)
    }

    @Test
    fun syncedScriptsMeetBeforeGoingOn() {
        val log = ArrayList<String>()
        val fast = object : ScriptSpineActor("fast") {
            override fun onStart() {
                enqueueCommand(SyncAction())
                addCallbackNow { log.add("fast") }
                enqueueCommand(EndAction())
            }
        }
        val slow = object : ScriptSpineActor("slow") {
            override fun onStart() {
                enqueueCommand(DelayAction(1000))
                enqueueCommand(SyncAction())
                addCallbackNow { log.add("slow") }
            }
        }
        // Each script lists the other in its active set before either runs. Fast reaches its sync
        // at once but should wait until slow reaches its own after the 1000 ms delay, so nothing
        // is logged at 900 ms and both entries are logged by 1100 ms.
        fast.activeSet.add(slow)
        slow.activeSet.add(fast)
        var phaseEnded = false
        // Records whether the finish event names fast itself as its action, which the last check
        // reads.
        fast.onFinish.add<Action.FinishEvent> { phaseEnded = it.action === fast }
        val grandpa = loadedActor("grandpa")
        loadedActor("grandma").runScript(slow)
        grandpa.runScript(fast)
        SimulatedClock.advance(900)
        assertTrue(log.isEmpty())
        SimulatedClock.advance(200)
        assertEquals(setOf("fast", "slow"), log.toSet())
        // EndAction ends the pair phase only: the script itself runs on.
        assertTrue(phaseEnded && fast.isRunning)
    }

    @Test
    fun targetIsReachedAtWalkingSpeedAndItsRoleRuns() {
        val actor = loadedActor("grandpa")
        actor.worldX = 100f
        var roleRan = false
        // The role stands at x 400 on the road. setDirection(1) gives the facing the actor must
        // take on arrival, while it walks there facing 2.
        val role = object : Person(400f, app.scene.walk.WalkMap.Zone.ROAD) {
            override fun createScript() = object : Action() {
                override fun onStart() {
                    roleRan = true
                    finish()
                }
            }
        }
        role.setDirection(1)
        val target = Action.Target(role)
        actor.runScript(target)
        // 300 units at 100 per second.
        SimulatedClock.advance(2000)
        assertEquals(2, actor.direction)
        // Two seconds at 100 per second puts it near x 300, and the window allows for start-up and
        // frame steps.
        assertTrue(actor.worldX in 250f..350f)
        assertFalse(roleRan)
        // 3200 ms covers the three-second walk, so the actor stands exactly at 400, turned to the
        // role's direction, and the role's script has run.
        SimulatedClock.advance(1200)
        assertEquals(400f, actor.worldX, 0f)
        assertEquals(1, actor.direction)
        assertTrue(roleRan && target.isFinished)
    }

    @Test
    fun roleScriptRunsTheRoleWithItsFlagsOnceAvailable() {
        var available = false
        var ran: ScriptSpineActor? = null
        val role = object : Person() {
            override fun isAvailable() = available

            override fun createScript() = object : ScriptSpineActor("role part") {
                override fun onStart() {
                    ran = this
                    onScriptFinished()
                }
            }
        }
        // The role's script must not start while isAvailable is false, and once it starts it must
        // carry the RoleScript's flags.
        val script = RoleScript(role)
        script.isSynced = true
        script.flags = 1u
        loadedActor("grandma").runScript(script)
        SimulatedClock.advance(200)
        assertEquals(null, ran)
        available = true
        SimulatedClock.advance(100)
        assertTrue(ran!!.hasFlag(1) && script.isFinished)
    }

    @Test
    fun rolesEnterTheirActivityAtTheirPlace() {
        val grandpa = loadedActor("grandpa")
        val grandma = loadedActor("grandma")
        val log = ArrayList<String>()
        // A role whose script waits while the partner is on its way, as the pair scenes' roles do;
        // some of them enter the activity themselves as they start.
        fun role(self: SpineActor, partner: SpineActor, x: Float, entersItself: Boolean) =
            object : Person(x, app.scene.walk.WalkMap.Zone.ROAD) {
                override fun createScript() = object : ScriptSpineActor("part") {
                    override fun onStart() {
                        if (entersItself) self.enterGoingActivity()
                    }

                    override fun onUpdate() {
                        // While the partner's goingActivity is still patty, the partner has not
                        // arrived, so this part waits in 100 ms delays before logging.
                        if (partner.goingActivity == "patty") return addDelay(100)
                        log.add("${self.name} at ${self.worldX} in ${self.activity}")
                        onScriptFinished()
                    }
                }
            }
        // Grandpa's role sits at 200 and enters the activity itself. Grandma's sits at -100 and
        // gets flag 1, which puts her there without a walk.
        val roles = listOf(grandpa to role(grandpa, grandma, 200f, true), grandma to role(grandma, grandpa, -100f, false))
        for ((actor, role) in roles) {
            val script = RoleScript(role)
            script.sceneName = "patty"
            if (actor === grandma) script.flags = 1u
            actor.runScript(script)
        }
        // Grandma is at her place at once (flag 1), grandpa walks there.
        SimulatedClock.advance(1000)
        assertEquals("patty", grandma.activity)
        assertEquals("patty", grandpa.goingActivity)
        assertTrue(log.isEmpty())
        // By 2600 ms grandpa has reached 200, and each part logs its position once its partner is
        // in patty.
        SimulatedClock.advance(1600)
        assertEquals(setOf("grandpa at 200.0 in patty", "grandma at -100.0 in patty"), log.toSet())
    }
}
