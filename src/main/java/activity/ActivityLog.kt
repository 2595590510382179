package activity

import time.Clock

/** The activities grandpa has been through, each with the time on the clock it was recorded. */
class ActivityLog {
    private val entries = mutableListOf<Pair<String, Long>>()

    fun record(activity: String) {
        entries.add(activity to Clock.now())
    }
}
