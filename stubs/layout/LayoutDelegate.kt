// Stand-in for the engine's layout delegates; nothing is laid out.
package layout

interface LayoutDelegate

class DefaultLayoutDelegate : LayoutDelegate
