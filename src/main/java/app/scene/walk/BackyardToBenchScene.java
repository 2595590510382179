/*
 * Walk scene for the backyard zone. It registers two scene roots, each owned by this scene's owner
 * with a single target, and supplies the backyard-to-bench track as its exit transition.
 */
package app.scene.walk;

import village.SceneRoot;

public final class BackyardToBenchScene extends WalkScene {
    /**
     * Created once per scene with its path and a true flag; getExitTransition returns this same
     * object on every call.
     */
    private final track.TrackPlayer.Transition backyardToBenchTransition = new track.TrackPlayer.Transition("walk/transition/backyard_to_bench", true);

    public BackyardToBenchScene(float scale) {
        super(WalkMap.Zone.BACKYARD, scale);
        SceneRoot root1 = new SceneRoot(11);
        root1.setOwner(getOwner());
        root1.setTargets(new SceneRoot.Target[]{new SceneRoot.Target(4, 2)});
        SceneRoot root2 = new SceneRoot(15);
        root2.setOwner(getOwner());
        root2.setTargets(new SceneRoot.Target[]{new SceneRoot.Target(4, 1)});
        SceneRoot[] roots = new SceneRoot[]{root1, root2};
        setRoots(roots);
    }

    @Override
    public track.TrackPlayer.Transition getExitTransition() {
        return this.backyardToBenchTransition;
    }
}
