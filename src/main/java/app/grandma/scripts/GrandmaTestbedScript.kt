/*
 * Sets flag 1 and debug logging, then stops the actor, sets phase 2 and queues an idle command.
 */
package app.grandma.scripts

class GrandmaTestbedScript : GrandmaScript("grandma_testbed") {
    init {
        setFlags(1)
        setDebugLogging(true)
    }

    override fun doStart() {
        stopActor()
        resetAndPlay()
    }

    fun resetAndPlay() {
        setPhase(2)
        command(createIdleCommand())
    }

    companion object
}
