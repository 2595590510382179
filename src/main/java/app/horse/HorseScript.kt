package app.horse

import util.RandomUtil

/**
 * The horse's routine while nothing is queued for it: it stands grazing for a pause drawn from
 * its pause range, then queues a random pose of the season and ends, so that the pose runs next.
 */
class HorseScript : HorseScriptBase() {
    override fun onStart() {
        val pause = horse.pauseRange
        queue.setAnimation(0, "walk/stay", true)
        queue.setAnimation(2, Horse.animationNames[2], true)
        addDelay(RandomUtil.nextLong(pause.first, pause.last + 1))
        addCallbackNow { horse.enqueue { it.play(it.randomPose()) } }
        onScriptFinished()
    }
}
