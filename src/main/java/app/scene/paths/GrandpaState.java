package app.scene.paths;

import app.landscape.LandscapeView;

/**
 * Grandpa's state between scenes: his mood (0 calm, 1 happy, 2 sad), the level of his routine
 * (0 = the everyday one), the routine value that decides the next everyday routine, and what the
 * scenes read and set: how far a task has come (progress), the dance factor and whether it is
 * umbrella weather (open). Animations are skipped while the landscape does not play; idling on
 * the bench is allowed unless it is umbrella weather.
 */
public class GrandpaState {
    private static final float INITIAL_VALUE = 0.05f;

    private final LandscapeView view;
    private int mood;
    private int level;
    private float value = INITIAL_VALUE;
    private float progress;
    private float factor = 1f;
    private boolean open;

    public GrandpaState(LandscapeView view) {
        this.view = view;
    }

    public void reset() {
        mood = 0;
        level = 0;
        value = INITIAL_VALUE;
        progress = 0f;
        factor = 1f;
        open = false;
    }

    public int getMood() {
        return mood;
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getFactor() {
        return factor;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isSkipAnimation() {
        return !view.getLandscape().isPlay();
    }

    public boolean isIdleAllowed() {
        return !open;
    }
}
