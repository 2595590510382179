package village

import animal.script.AnimalBase

/**
 * A walk target just out of sight beyond the viewport on the side [actor] faces, on its level:
 * walking there takes the actor off the screen (a run-off or a walk-off).
 */
open class ActorTarget(actor: AnimalBase) : SceneRoot(actor.getOffViewportWorldX(actor.direction), actor.levelId)
