// Stand-in for the engine's layout of a display object's content; only used as a type.
package rs.lib.mp.pixi

open class Layout
