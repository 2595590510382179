// Stand-in for the engine's log functions: lines go to standard error only when
// rs.core.verbose is true; severe always prints.
package rs.core

@JvmField
var verbose: Boolean = false

fun log(message: String) {
    if (verbose) System.err.println(message)
}

fun p(message: String) = log(message)

fun debug(message: String) = log(message)

fun severe(message: String) {
    System.err.println("SEVERE: $message")
}
