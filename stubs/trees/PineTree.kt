// Stand-in for the engine's pine tree part.
package trees

import landscape.DisplayObject

class PineTree : DisplayObject("pine")
