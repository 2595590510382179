package village

import app.actor.SpineActor

object Scene {
    /**
     * Watches for the actor named [name] coming within [maxDistance] of the script's actor; [actor]
     * holds it once it has come.
     */
    data class ApproachData(val name: String, var actor: SpineActor? = null, val maxDistance: Float)
}
