// Stand-in for the engine's cloud layer part.
package sky

import landscape.DisplayObject

class Clouds : DisplayObject("clouds")
