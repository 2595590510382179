package app.horse;

import village.ScriptSpineActor;

import movement.PlayAnimation;
import movement.WalkAction;

import geometry.Vector2;

public final class CharacterScene extends HorseScriptBase {
    public CharacterScene() {
        setDebugLogging(true);
    }

    private final void configureScene() {
        ScriptSpineActor.placeAt(this, 24, 0.0f, 0.0f, 6, null);
        setActorDirection(2);
        enqueueCommand(new PlayAnimation("run"));
        enqueueCommand(new WalkAction(21, new Vector2()));
    }

    @Override
    protected void onEnter() {
        // Stops the actor first, then places it, sets its direction and queues the run animation
        // ahead of the walk.
        stopActor();
        configureScene();
    }

    @Override
    protected void onUpdate() {
    }

    @Override
    protected void onExit() {
    }
}
