// Stand-in for the engine's display actor: a display container that shows one content object
// (a skeleton or a plain display object) and faces a direction (1 = left, 2 = right). An
// ActorLayer tells it when it is added to or removed from the stage (doAdded / doRemoved).
// Written in Java so that callers may use both getX()/setX(v) and property syntax.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class Actor extends DisplayObjectContainer {
    private DisplayObject content;
    private int direction = 2;
    private DisplayObjectContainer stage;

    public Actor(DisplayObject content) {
        setContent(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    /** Replaces the shown content; the old one is removed from this container. */
    public void setContent(DisplayObject content) {
        if (this.content != null && this.content.getParent() == this) removeChild(this.content);
        this.content = content;
        addChild(content);
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /** The layer this actor was added to, or null while it is off stage. */
    public DisplayObjectContainer getStage() {
        return stage;
    }

    /** Called by the ActorLayer that takes this actor in. */
    public void added(DisplayObjectContainer stage) {
        if (this.stage != null) return;
        this.stage = stage;
        doAdded();
    }

    /** Called by the ActorLayer that lets this actor go. */
    public void removed() {
        if (stage == null) return;
        doRemoved();
        stage = null;
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }
}
