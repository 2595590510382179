/*
 * Checks the event bus: delivery in subscription order, unsubscribing during dispatch, events held
 * for a time or until removed, and states that last until ended. Every listener built by listener
 * writes "<name>:<type>" to a shared log, and each test compares the log with the deliveries it
 * expects. In these tests hasListeners is true for a held event even before anyone subscribes.
 */
package events

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import app.grandpa.ScriptActivity
import render.SimulatedClock

class EventBusTest {
    private val bus = EventBus()
    private val log = mutableListOf<String>()

    /**
     * The optional action runs after logging, so a listener can change subscriptions in the middle
     * of a dispatch.
     */
    private fun listener(name: String, action: (Any?) -> Unit = {}) = EventBus.EventListener {
        log.add("$name:${(it as EventBus.Event).type}")
        action(it)
    }

    @Test
    fun deliveredInSubscriptionOrderAndNotAfterUnsubscribeDuringDispatch() {
        val c = listener("c")
        val a = listener("a") { bus.unsubscribe(c) }
        val b = object : EventBus.EventListener {
            override fun onEvent(e: Any?) {
                log.add("b:${(e as EventBus.Event).type}")
                // Unsubscribes from rain only, so b still receives appear.
                bus.unsubscribe("rain", this)
            }
        }
        bus.subscribe("rain", a)
        bus.subscribe("rain", b)
        bus.subscribe("rain", c)
        bus.subscribe("appear", b)
        bus.send(EventBus.Event("rain", null))
        // On this second send, a is the only rain subscriber left.
        bus.send(EventBus.Event("rain", null))
        bus.send(EventBus.Event("appear", null))
        // c was dropped by a before its turn; b dropped itself from rain only.
        assertEquals(listOf("a:rain", "b:rain", "a:rain", "b:appear"), log)
    }

    @Test
    fun heldEventReachesLaterSubscribersUntilItsTimePasses() {
        // Held for 8000 ms: a subscriber at 7000 still receives it, while one at 8000 does not.
        bus.add(EventBus.Event("rain", null), 8000)
        SimulatedClock.advance(7000)
        assertTrue(bus.hasListeners("rain"))
        bus.subscribe("rain", listener("early"))
        SimulatedClock.advance(1000)
        assertFalse(bus.hasListeners("rain"))
        bus.subscribe("rain", listener("late"))
        assertEquals(listOf("early:rain"), log)
    }

    @Test
    fun globalEventIsHeldUntilRemoved() {
        // A global event stays held after sending; a plain event with no subscribers is not kept.
        bus.send(EventBus.Event("music_play", this, isGlobal = true))
        bus.send(EventBus.Event("interaction_request", this))
        assertTrue(bus.hasListeners("music_play"))
        assertFalse(bus.hasListeners("interaction_request"))
        bus.remove("music_play")
        bus.subscribe("music_play", listener("seat"))
        // After remove, a new subscriber gets nothing and nothing is held.
        assertFalse(bus.hasListeners("music_play"))
        assertEquals(emptyList<String>(), log)
    }

    @Test
    fun aStateRunsFromItsActivityUntilSetStateEndsIt() {
        bus.send(ScriptActivity("fishing"))
        // A cat that comes later still hears that grandpa is fishing.
        bus.subscribe("fishing", listener("cat"))
        assertTrue(bus.isState("fishing"))
        // Calling setState with the same name ends the state.
        bus.setState("fishing")
        assertFalse(bus.isState("fishing"))
        assertEquals(listOf("cat:fishing"), log)
    }
}
