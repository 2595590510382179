// Stand-in for the engine's skeleton track entry: one animation playing on one track of a
// SpineAnimationState. Its trackTime advances on each update (times timeScale) unless it was
// stopped; it does not wrap, so a looping entry's trackTime grows past trackDuration while the
// frame (getCurrentFrame, 30 per second) counts within the cycle. The listener gets
// (state, type, entry, eventName) with the types below: END when the entry is replaced or
// cleared, COMPLETE each time a cycle ends, EVENT for each registered event it passes.
// runOnComplete blocks run once, at the next COMPLETE. Written in Java so that callers may use
// both getX()/setX(v) and property syntax.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineTrackEntry {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;

    public interface Listener {
        void onEvent(SpineAnimationState state, int type, SpineTrackEntry entry, String eventName);
    }

    private final SpineAnimationState state;
    private final int trackIndex;
    private final String animationName;
    private boolean loop;
    private float trackTime;
    private final float trackDuration;
    private float timeScale = 1f;
    private float mixDuration;
    private float alpha = 1f;
    private float delay;
    private boolean stopped;
    private Listener listener;
    private final List<Runnable> completeBlocks = new ArrayList<>();

    public SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float trackDuration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.trackDuration = trackDuration;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public String getAnimationName() {
        return animationName;
    }

    public String requireAnimationName() {
        if (animationName == null) throw new IllegalStateException("track entry has no animation");
        return animationName;
    }

    public boolean getLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
    }

    public float getTrackDuration() {
        return trackDuration;
    }

    /** Time left to the end of the current cycle. */
    public float getTrackRemainingTime() {
        return Math.max(0f, trackDuration - getAnimationTime());
    }

    /** The time within the current cycle (within the animation when not looping). */
    public float getAnimationTime() {
        if (trackDuration <= 0f) return 0f;
        return loop ? trackTime % trackDuration : Math.min(trackTime, trackDuration);
    }

    /** Where the animation's play range starts within the animation: its beginning. */
    public float getAnimationStart() {
        return 0f;
    }

    /** Where the animation's play range ends within the animation: its end. */
    public float getAnimationEnd() {
        return trackDuration;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float mixDuration) {
        this.mixDuration = mixDuration;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** For a queued entry: how long after the previous entry's start it begins. */
    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public int getCurrentFrame() {
        return (int) (getAnimationTime() * 30f);
    }

    public int getFrameCount() {
        return Math.round(trackDuration * 30f);
    }

    public boolean isComplete() {
        return trackTime >= trackDuration;
    }

    /** Freezes the entry: its time no longer advances, so the pose holds. */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void runOnComplete(Runnable block) {
        completeBlocks.add(block);
    }

    /** Advances by [dt] seconds, firing the events passed and the cycle completions. */
    void update(float dt) {
        if (stopped || dt <= 0f) return;
        float before = trackTime;
        trackTime += dt * timeScale;
        // A negative time is a start delay: nothing plays before 0.
        if (trackTime <= 0f) return;
        if (before < 0f) before = 0f;
        if (trackDuration <= 0f) {
            if (before == 0f) complete();
            return;
        }
        float[] eventTimes = state.getData().eventTimes(animationName);
        String[] eventNames = state.getData().eventNames(animationName);
        long firstCycle = (long) Math.floor(before / trackDuration);
        long lastCycle = loop ? (long) Math.floor(trackTime / trackDuration) : 0;
        for (long cycle = loop ? firstCycle : 0; cycle <= lastCycle; cycle++) {
            float start = cycle * trackDuration;
            for (int i = 0; i < eventTimes.length; i++) {
                float t = start + eventTimes[i];
                if (before <= t && t < trackTime) fire(EVENT, eventNames[i]);
            }
            float end = start + trackDuration;
            if (before < end && end <= trackTime) complete();
        }
    }

    void end() {
        fire(END, "");
    }

    private void complete() {
        fire(COMPLETE, "");
        List<Runnable> blocks = new ArrayList<>(completeBlocks);
        completeBlocks.clear();
        for (Runnable block : blocks) block.run();
    }

    private void fire(int type, String eventName) {
        if (type == EVENT) state.eventFired(this, eventName);
        if (listener != null) listener.onEvent(state, type, this, eventName);
    }
}
