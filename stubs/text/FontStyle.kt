// Stand-in for the engine's font style: only the size that text fields are measured with.
package text

class FontStyle(val size: Float = 18f)
