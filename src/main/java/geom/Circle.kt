/*
 * A circle given by its center point and radius, both fixed at construction.
 */
package geom

class Circle(val center: Vector2, val radius: Float)
