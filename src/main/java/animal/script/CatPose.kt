package animal.script

/** The body pose of an animal: standing on its legs or sitting. */
enum class CatPose {
    STAND,
    SIT,
}
