/*
 * Declares Layer, a public class with no fields or methods of its own.
 */
package app.state.flags;

public class Layer {
}
