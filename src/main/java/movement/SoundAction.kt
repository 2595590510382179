package movement

import time.Clock

/** Plays [sound] after its delay (ms) at its volume; the queue goes on at once. */
class SoundAction(private val sound: String) : ScriptAction() {
    private var delay = 0
    private var volume = 1f

    fun setDelay(ms: Int) {
        delay = ms
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun begin() {
        val sensor = script!!.sensor
        if (delay <= 0) sensor.play(sound, volume) else Clock.timer.post({ sensor.play(sound, volume) }, delay.toLong())
        finish()
    }
}
