package controller

import app.landscape.LandscapeView

/** The controller of the village bench in [view]; the arena makes one each time it attaches. */
class BenchController(val view: LandscapeView)
