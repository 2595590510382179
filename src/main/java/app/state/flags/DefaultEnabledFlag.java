/*
 * Passes true to StyledNode, but isEnabled and setEnabled use this class's own private field,
 * which starts false.
 */
package app.state.flags;

public final class DefaultEnabledFlag extends StyledNode {
    private boolean enabled;

    public DefaultEnabledFlag() {
        super(true);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
