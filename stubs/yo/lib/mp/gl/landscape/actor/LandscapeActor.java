// Stand-in for the engine's landscape actor: an Actor placed in a landscape view at a world
// position (x along the ground, y up, z into the depth). It runs one script at a time
// (runScript; the running one is cancelled), ticks it on every frame of its ticker, and calls
// doScriptFinish when a script ends. The viewport is VIEWPORT_WIDTH wide, centred on world x 0 (the
// projection's vanishing point). Written in
// Java so that callers may use both getX()/setX(v) and property syntax.
package yo.lib.mp.gl.landscape.actor;

import app.landscape.LandscapeView;
import app.landscape.Projection;
import geom.Vector2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import render.FrameTicker;
import rs.core.event.EventListener;
import rs.core.event.Signal;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Rectangle;
import scene.PlayableScene;
import scripting.Script;
import yo.lib.mp.gl.landscape.context.LandscapeContext;

public class LandscapeActor extends Actor {
    public static final float VIEWPORT_WIDTH = 1000f;

    private final LandscapeView landscapeView;
    private final Signal onTap = new Signal(false);
    private boolean interactive;
    private boolean toDisposeOnExit = true;
    private FrameTicker ticker;
    private boolean lastPlay;
    private final EventListener tickListener = value -> onFrame((Long) value);
    private float pseudoZ = Float.NaN;
    private boolean flipX;
    private float xLeft;
    private Rectangle hitRect = new Rectangle(0f, 0f, 0f, 0f);
    private float vx;
    private float worldX;
    private float worldY;
    private float worldZ;
    private Script script;

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        super(content);
        this.landscapeView = landscapeView;
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public PlayableScene getLandscape() {
        return landscapeView.getLandscape();
    }

    public LandscapeContext getContext() {
        return landscapeView.getContext();
    }

    public boolean isPlay() {
        return getLandscape().isPlay();
    }

    public Signal getOnTap() {
        return onTap;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean getToDisposeOnExit() {
        return toDisposeOnExit;
    }

    public void setToDisposeOnExit(boolean toDisposeOnExit) {
        this.toDisposeOnExit = toDisposeOnExit;
    }

    public FrameTicker getTicker() {
        return ticker;
    }

    /** The ticker whose frames drive tick(); null stops the ticking. */
    public void setTicker(FrameTicker ticker) {
        if (this.ticker == ticker) return;
        if (this.ticker != null) this.ticker.getOnTick().remove(tickListener);
        this.ticker = ticker;
        lastPlay = isPlay();
        if (ticker != null) ticker.getOnTick().add(tickListener);
    }

    private void onFrame(long delta) {
        if (isDisposed()) return;
        boolean play = isPlay();
        if (play != lastPlay) {
            lastPlay = play;
            doPlayChange(play);
        }
        tick(delta);
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    /** A depth used for sorting instead of worldZ; NaN = none. */
    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
    }

    public boolean getFlipX() {
        return flipX;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public float getXLeft() {
        return xLeft;
    }

    public void setXLeft(float xLeft) {
        this.xLeft = xLeft;
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle hitRect) {
        this.hitRect = hitRect;
    }

    /** Sets the hit rectangle to the actor's bounds. */
    public void autoHitRect() {
        hitRect = new Rectangle(xLeft, -getHeight(), getWidth(), getHeight());
    }

    public float getVx() {
        return vx;
    }

    public void setVx(float vx) {
        this.vx = vx;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float worldY) {
        this.worldY = worldY;
    }

    public float getWorldZ() {
        return worldZ;
    }

    /** Also puts the actor on the screen at the height of its ground depth (y). */
    public void setWorldZ(float worldZ) {
        this.worldZ = worldZ;
        setY(requireProjector().toScreenY(worldZ));
    }

    /** (worldX, worldY), a new vector. */
    public Vector2 getWorldPositionXY() {
        return new Vector2(worldX, worldY);
    }

    /** (worldX, worldZ), a new vector. */
    public Vector2 getWorldPositionXZ() {
        return new Vector2(worldX, worldZ);
    }

    public void setWorldPositionXZ(Vector2 position) {
        worldX = position.getX();
        setWorldZ(position.getY());
    }

    /** The world x of the viewport's left (1) or right (2) edge. */
    public float getViewportSideWorldX(int side) {
        return side == 1 ? -VIEWPORT_WIDTH / 2 : VIEWPORT_WIDTH / 2;
    }

    /** A world x just out of sight beyond the viewport's left (1) or right (2) edge. */
    public float getOffViewportWorldX(int side) {
        float margin = 100f + getWidth();
        return side == 1 ? getViewportSideWorldX(1) - margin : getViewportSideWorldX(2) + margin;
    }

    /** The same at depth [z]: the viewport widens with the depth, as seen at the pivot depth. */
    public float getOffViewportWorldX(int side, float z) {
        return getOffViewportWorldX(side) * z / requireProjector().getPivotZ();
    }

    public float getScreenScale() {
        return getScale();
    }

    /** The perspective scale at the actor's depth: 1 at the projection's pivot depth. */
    public float getZScale() {
        return worldZ == 0f ? 1f : requireProjector().getPivotZ() / worldZ;
    }

    public Projection requireProjector() {
        return landscapeView.getProjection();
    }

    public DisplayObjectContainer requireParent() {
        DisplayObjectContainer parent = getParent();
        if (parent == null) throw new IllegalStateException("actor " + getName() + " has no parent");
        return parent;
    }

    public Script getScript() {
        return script;
    }

    public void runScript(Script s) {
        runScript(s, null);
    }

    /**
     * Cancels the running script, then starts [s]. When [s] ends, onFinish runs first, then
     * doScriptFinish.
     */
    public void runScript(Script s, Function1<? super Script, Unit> onFinish) {
        Script old = script;
        if (old != null && !old.isFinished()) old.cancel();
        script = s;
        s.setHost(this);
        s.getOnFinishSignal().add((EventListener) value -> {
            if (script == s) script = null;
            if (onFinish != null) onFinish.invoke(s);
            doScriptFinish(s);
        });
        s.start();
    }

    /** One frame of [delta] ms: ticks the running script. */
    protected void tick(long delta) {
        Script s = script;
        if (s != null) s.tick(delta);
    }

    protected void doScriptFinish(Script script) {
    }

    protected void doPlayChange(boolean play) {
    }

    /** The actor has walked out of the viewport: disposed when toDisposeOnExit. */
    public void exited() {
        if (toDisposeOnExit) dispose();
    }

    @Override
    protected void doDispose() {
        setTicker(null);
        Script s = script;
        if (s != null && !s.isFinished()) s.cancel();
        super.doDispose();
    }
}
