/*
 * Plain holder of public layers, title, three styles and an enabled flag; the no-argument
 * constructor leaves enabled false.
 */
package app.state.flags;

public class StyledNode {
    public Layer[] layers;
    public String title;
    public style.Style primaryStyle;
    public style.Style secondaryStyle;
    public style.Style tertiaryStyle;
    public boolean enabled;

    public StyledNode() {}

    public StyledNode(boolean enabled) {
        this.enabled = enabled;
    }
}
