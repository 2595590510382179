package insect

import app.actor.SpineActor
import app.landscape.LandscapeView

/** A small flying insect of [type], each type with its own skeleton. */
class FireflyActor(view: LandscapeView, val type: FireflyType) : SpineActor(view) {
    enum class FireflyType {
        FIREFLY,
        BUTTERFLY,
        MOTH
    }

    init {
        val id = type.name.lowercase()
        name = id
        skeletonName = id
        atlasName = id
        attachmentNames = arrayOf("$id.skel")
    }

    /** Shows the insect as soon as its skeleton is loaded (unless it is shown already). */
    fun appear() {
        loadAsync { if (!isHidden) activate() }
    }
}
