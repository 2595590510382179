package yo.nativeland.village

/**
 * A script's answer to an activity request: ACCEPT takes it on, REJECT refuses it, PASS leaves the
 * decision to the actor.
 */
enum class ActivityResult {
    ACCEPT,
    REJECT,
    PASS,
}
