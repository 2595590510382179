/*
 * Scripted scene that, on entry, stops the actor, moves it to an offset and sets its direction,
 * queues a "run" animation and then a move, and calls onScriptFinished. Updates and exit do
 * nothing.
 */
package app.horse;

import village.ScriptSpineActor;

import movement.AnimationAction;
import movement.MoveBehavior;

import geom.Vector2;

public final class CharacterScene extends HorseScriptBase {
    public CharacterScene() {
        setDebugLogging(true);
    }

    private final void configureScene() {
        moveToOffset(24, new Vector2(0.0f, 0.0f));
        setActorDirection(2);
        enqueueCommand(new AnimationAction("run"));
        enqueueCommand(new MoveBehavior(21, new Vector2()));
        onScriptFinished();
    }

    @Override
    public void onEnter() {
        stopActor();
        configureScene();
    }

    @Override
    public void onUpdate() {
    }

    @Override
    protected void onExit() {
    }
}
