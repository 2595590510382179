package app.actor;

/**
 * Describes a skeleton that an actor switches to for a scene: its name (the prefix of its
 * animation names), the grid of its rotation poses (columns x rows), its scale, its rotation
 * animation and its options. A NaN speed means the actor's default speed applies.
 */
public class SkeletonInfo {
    private String name = "";
    private float speed = Float.NaN;
    private int columnCount;
    private int rowCount;
    private float scale = 1f;
    private String rotationAnimation;
    private Options options = new Options();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getSpeed() {
        return speed;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRotationAnimation(String rotationAnimation) {
        this.rotationAnimation = rotationAnimation;
    }

    /** The angle of the rotation animation (its last name part, e.g. 180 for "x/rotation/180"), or null without one. */
    public Float getAngle() {
        if (rotationAnimation == null) return null;
        String last = rotationAnimation.substring(rotationAnimation.lastIndexOf('/') + 1);
        try {
            return Float.parseFloat(last);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public static class Options {
        private boolean mirrored;
        private boolean enabled;

        public void setMirrored(boolean mirrored) {
            this.mirrored = mirrored;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
