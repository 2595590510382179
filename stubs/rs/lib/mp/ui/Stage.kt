// Stand-in for the engine's UI stage: the root container, with its renderer and theme.
package rs.lib.mp.ui

import render.Renderer
import rs.lib.mp.pixi.DisplayObjectContainer
import theme.Theme

class Stage(val renderer: Renderer, val theme: Theme) : DisplayObjectContainer()
