package cat

import geom.Vector2

/** A cat script that keeps the place (x, z) where its cat sits and waits. */
interface CatKeeper {
    val keptPosition: Vector2?
}
