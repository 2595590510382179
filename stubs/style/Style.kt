// Stand-in for the engine's text and panel style; nothing here reads its members.
package style

class Style
