// Stand-in for the engine's skeleton display object. It is empty until loaded (copyFrom a
// loaded one, see SpineLoadTask). Rule for the skeleton's content: once loaded it has every
// animation and every slot, except the animation names put in missingAnimations (tests use
// that); every animation lasts SpineStateData's default (1 s) or up to its last event. While
// isPlaying it updates itself on every simulated frame; update(dt) advances the animation
// state, then dispatches onPostUpdate. Slot attachments, attached child skeletons, slot colour
// transforms, attachment colours and bone positions are kept in maps. The static signals announce, for all
// skeletons, each animation that starts and each event passed (a SpineAnimationEvent).
// Written in Java so that callers may use both getX()/setX(v) and property syntax.
package rs.lib.mp.spine;

import geom.Vector2;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kotlin.Unit;
import math.Vector4;
import kotlin.jvm.functions.Function1;
import render.Renderer;
import render.SimulatedClock;
import rs.core.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

public class SpineObject extends DisplayObject {
    public static final Signal onAnimationStart = new Signal(false);
    public static final Signal onAnimationEvent = new Signal(false);

    /** The texture of a loaded skeleton. */
    public static class SpineTexture {
        public boolean isValid() {
            return true;
        }
    }

    private static int nextHandle = 1;

    private final SpineManager context;
    private final long handle = nextHandle++;
    private final SpineSkeleton skeleton = new SpineSkeleton(this);
    private final SpineStateData stateData = new SpineStateData();
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final Signal onPostUpdate = new Signal(false);
    private final Set<String> missingAnimations = new HashSet<>();
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, Vector4> attachmentColors = new HashMap<>();
    private final Map<String, Vector2> bones = new HashMap<>();
    private final Rectangle bounds = new Rectangle(-50f, -100f, 100f, 100f);
    private String url;
    private boolean loaded;
    private boolean playing;
    private boolean useCulling;
    private float defaultMix;
    private final Function1<Long, Unit> frameListener = delta -> {
        update(delta / 1000f);
        return Unit.INSTANCE;
    };

    public SpineObject(Renderer renderer, SpineManager context) {
        this.context = context;
    }

    /** Makes this a loaded skeleton of [url] (what a load task delivers). */
    void markLoaded(String url) {
        this.url = url;
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getUrl() {
        return url;
    }

    public SpineTexture getTexture() {
        return loaded ? new SpineTexture() : null;
    }

    /** Takes over the loaded skeleton of [other]; registered events and maps stay. */
    public void copyFrom(SpineObject other) {
        url = other.url;
        loaded = other.loaded;
        skeleton.setSkin(other.skeleton.getSkin());
        missingAnimations.addAll(other.missingAnimations);
    }

    public int getSkelHash() {
        return url == null ? 0 : url.hashCode();
    }

    public long getHandle() {
        return handle;
    }

    public SpineManager getContext() {
        return context;
    }

    public SpineSkeleton getSkeleton() {
        return skeleton;
    }

    public SpineStateData getStateData() {
        return stateData;
    }

    public SpineAnimationState getState() {
        return state;
    }

    public Signal getOnPostUpdate() {
        return onPostUpdate;
    }

    public Set<String> getMissingAnimations() {
        return missingAnimations;
    }

    public boolean hasAnimation(String name) {
        return loaded && !missingAnimations.contains(name);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    /** Plays [name] once on track 0. */
    public SpineTrackEntry setAnimation(String name) {
        return setAnimation(0, name, false);
    }

    public void update(float dt) {
        state.update(dt);
        onPostUpdate.dispatch(this);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing || (playing && isDisposed())) return;
        this.playing = playing;
        if (playing) SimulatedClock.INSTANCE.onFrame(frameListener);
        else SimulatedClock.INSTANCE.removeFrameListener(frameListener);
    }

    /** The crossfade between animations that set none of their own, in seconds. */
    public float getDefaultMix() {
        return defaultMix;
    }

    public void setDefaultMix(float defaultMix) {
        this.defaultMix = defaultMix;
    }

    public boolean getUseCulling() {
        return useCulling;
    }

    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }

    /** Shows attachment [name] in [slot]; "" hides the slot's attachment. */
    public void setAttachment(String slot, String name) {
        attachments.put(slot, name);
    }

    public Map<String, SpineObject> getSlotSkeletons() {
        return slotSkeletons;
    }

    /** Draws [obj] in [slot], following [bone]; the other values are kept by the runtime only. */
    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                                     float x, float y, float mixDuration, boolean discardSlot, SpineObject obj) {
        slotSkeletons.put(slot, obj);
    }

    public void removeSkeletonFromSlot(String slot) {
        slotSkeletons.remove(slot);
    }

    public Map<String, float[]> getSlotColorTransforms() {
        return slotColorTransforms;
    }

    public void setSlotColorTransform(String slot, float[] ct) {
        setSlotColorTransform(slot, ct, false);
    }

    /** Colours [slot] with [ct]; [combine] = on top of the skeleton's own transform. */
    public void setSlotColorTransform(String slot, float[] ct, boolean combine) {
        slotColorTransforms.put(slot, ct);
    }

    public Map<String, Vector4> getAttachmentColors() {
        return attachmentColors;
    }

    /** Colours the attachment in [slot] with (r, g, b, a) = (x, y, z, w). */
    public void setAttachmentColor(String slot, Vector4 color) {
        attachmentColors.put(slot, color);
    }

    public Rectangle getBounds(int mode) {
        return new Rectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    public Map<String, Vector2> getBones() {
        return bones;
    }

    /** The position of bone [name] in the skeleton (0, 0 for a bone not placed). */
    public Vector2 getBonePosition(String name) {
        Vector2 position = bones.get(name);
        return position == null ? new Vector2() : new Vector2(position);
    }

    @Override
    protected void doDispose() {
        setPlaying(false);
        state.clearTracks();
        super.doDispose();
    }
}
