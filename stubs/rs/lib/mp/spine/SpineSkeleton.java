// Stand-in for the engine's skeleton (the pose part of a SpineObject): a loaded skeleton has
// every slot; the skin is a name ("" = none); the slot attachments live in the owning
// SpineObject's map, which setToSetupPose clears. Written in Java so that callers may use both
// getSkin()/setSkin(v) and property syntax.
package rs.lib.mp.spine;

public class SpineSkeleton {
    private final SpineObject owner;
    private String skin = "";

    public SpineSkeleton(SpineObject owner) {
        this.owner = owner;
    }

    public boolean hasSlot(String name) {
        return owner.isLoaded();
    }

    public String getSkin() {
        return skin;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public void setToSetupPose() {
        owner.getAttachments().clear();
    }
}
