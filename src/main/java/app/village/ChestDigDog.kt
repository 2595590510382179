/*
 * Runs a dog's dig scene and chooses what it unearths: a chest, a dino skull, the makedonian_helm
 * script, or a hand-off to BoneStartDog. Callers may preset the result with setDugItem or
 * setChestFound before onEnter; otherwise onEnter rolls for it. With a spawn location, the dog
 * first walks to the dig spot. The chest and skull digs are inner AnimationActions that turn spine
 * events into sounds. The chest action loads one sound per step and releases them when it ends.
 */
package app.village

import animal.script.GoToTargetScript
import app.scene.walk.WalkMap
import movement.AnimationAction
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundHandle
import util.ItemUtil
import util.RandomUtil
import village.SceneRoot
import kotlin.random.Random

class ChestDigDog(private val spawnInfo: DogActor.BoneLocation? = null) : DogBase() {
    private var dugItem: String? = null
    private var chestFound = false

    fun setDugItem(item: String?) {
        this.dugItem = item
    }

    fun setChestFound(value: Boolean) {
        this.chestFound = value
    }

    /**
     * A set dugItem takes precedence over chestFound. Every branch ends the script once its dig
     * has played.
     */
    override fun onEnter() {
        // A dog that the arena reset comes on stage (spawns) before it digs.
        if (!dog.isHidden) dog.activate()
        // Without a spawn location the dog digs wherever it stands.
        val spot = spawnInfo
        if (spot != null) {
            // The dog walks up to the spot and digs 40 units before it, facing it.
            val side = ItemUtil.directionOf(spot.x - dog.worldX)
            // Example: with spot.x at 300 and sign(side) equal to 1, the dog walks to x 260 on the
            // spot's level.
            runScript(GoToTargetScript(SceneRoot(spot.x - ItemUtil.sign(side) * 40, spot.getLevelId()).also { it.setExact(true) }))
        }
        if (dugItem != null) {
            // Any dugItem other than the three names below falls through to the bone start.
            if (dugItem == "chest") {
                // The chest dig is staged at a fixed place: facing direction 1 on the TREE level,
                // at that level's base depth, and 40 units from x -470 on the side given by
                // directionSign(1).
                dog.direction = 1
                dog.levelId = WalkMap.Zone.TREE
                dog.worldZ = dog.levelObject.baseZ()
                dog.worldX = -470f - ItemUtil.directionSign(dog.direction) * 40
                enqueueCommand(ChestAnimation())
                onScriptFinished()
                return
            } else if (dugItem == "dinoSkull") {
                enqueueCommand(DinoSkullAnimation())
                onScriptFinished()
                return
            } else if (dugItem == "helmet") {
                playScript("scene/digs/makedonian_helm")
                onScriptFinished()
                return
            }
            // fall back to normal bone start
            queueCommand(BoneStartDog())
            onScriptFinished()
            return
        } else if (chestFound) {
            // chestFound alone plays the chest dig wherever the dog stands, without the fixed
            // staging used for dugItem "chest".
            enqueueCommand(ChestAnimation())
        } else {
            val roll = Random.nextFloat()
            // 10% of rolls dig up something rare, split evenly, so the skull and the helmet each
            // come up 5% of the time; the other 90% hand over to BoneStartDog.
            if (roll < 0.1f) {
                if (Random.nextFloat() < 0.5f) {
                    enqueueCommand(DinoSkullAnimation())
                } else {
                    playScript("scene/digs/makedonian_helm")
                }
            } else {
                // fall back to normal bone start
                queueCommand(BoneStartDog())
            }
        }
        onScriptFinished()
    }

    inner class ChestAnimation : AnimationAction("scene/digs/chest") {
        private val chestTracks: Map<String, SoundHandle>
        init {
            // Loads one sound per chest step, keyed by the step name, so each chest event can look
            // up its handle by name.
            chestTracks = chestSteps.associateWith { landscapeContext.audio.loadSound("village/dog_chest_$it") }
            // When the animation completes, every chest sound is stopped; the handles stay loaded
            // until finish disposes them.
            setCompleteCallback(this::stopTracks)
            setEventCallback { onChestEvent(this@ChestDigDog, it) }
        }

        private fun stopTracks(e: SpineTrackEntry) {
            for (b in chestTracks.values) {
                b.stop()
            }
        }

        private fun onChestEvent(dig: ChestDigDog, name: String) {
            if (name.startsWith("chest_")) {
                val part = name.substringAfter("chest_")
                // An event named "chest_open" plays the "open" handle; getValue throws for a part
                // that has no entry in chestSteps.
                val track = chestTracks.getValue(part)
                dig.sensor.playSoundHandle(track)
            }
            if (name == "snd") {
                // Appends ".ogg" to the picked name, unlike the sound call in the bone start.
                dig.sensor.playSound(RandomUtil.pick(DogActor.soundNames()) + ".ogg")
            }
        }

        override fun finish() {
            // Disposes the handles only after super.finish, so every chest handle is released when
            // the action ends.
            super.finish()
            for (b in chestTracks.values) {
                b.dispose()
            }
        }
    }

    inner class DinoSkullAnimation : AnimationAction("scene/digs/dino_scull") {
        init {
            setEventCallback { onDinoEvent(this@ChestDigDog, it) }
        }

        private fun onDinoEvent(dig: ChestDigDog, name: String) {
            if (name == "snd") {
                // A "snd" event plays core/dog-05 at volume 4 and, in the check below, also a
                // random dog sound.
                dig.sensor.playSound("core/dog-05", volume = 4f)
            }
            if (name == "skull_jaw_drop") {
                dig.sensor.playSound("village/skull_jaw_drop")
            }
            if (name == "snd") {
                dig.sensor.playSound(RandomUtil.pick(DogActor.soundNames()) + ".ogg")
            }
        }
    }

    companion object {
        /**
         * These step names both build the sound paths (village/dog_chest_<step>) and match the
         * suffix of "chest_<step>" events.
         */
        private val chestSteps = arrayOf(
            "find",
            "key",
            "open",
            "close",
            "hide"
        )
    }
}
