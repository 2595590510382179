/*
 * The constructor argument sets the inherited enabled, while isEnabled and setEnabled use a
 * separate private field that starts false.
 */
package app.state.flags;

public final class FlagState extends StyledNode {
    private boolean enabled;

    public FlagState(boolean value) {
        super(value);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
