/*
 * Walk scene for the tree zone. It registers two owned scene roots with different delays and
 * supplies separate tracks for entry and exit.
 */
package app.scene.walk;

import village.SceneRoot;

public final class TreeScene extends WalkScene {
    private final track.TrackPlayer.Transition treeToBenchTransition = new track.TrackPlayer.Transition("walk/transition/tree_to_bench", false);
    private final track.TrackPlayer.Transition treeToRoadTransition = new track.TrackPlayer.Transition("walk/transition/tree_to_road", false);

    public TreeScene(float scale) {
        super(WalkMap.Zone.TREE, scale);
        SceneRoot root1 = new SceneRoot(8);
        root1.setOwner(getOwner());
        // The second root gets 600 instead of this 200, so the two roots are staggered by 400.
        root1.setDelay(200.0f);
        root1.setTargets(new SceneRoot.Target[]{new SceneRoot.Target(3, 2)});
        SceneRoot root2 = new SceneRoot(8);
        root2.setOwner(getOwner());
        root2.setDelay(600.0f);
        // Uses the four-argument Target form, with null as its last argument.
        root2.setTargets(new SceneRoot.Target[]{new SceneRoot.Target(4, 0, 2, null)});
        SceneRoot[] roots = new SceneRoot[]{root1, root2};
        setRoots(roots);
    }

    @Override
    public track.TrackPlayer.Transition getExitTransition() {
        return this.treeToRoadTransition;
    }

    @Override
    public track.TrackPlayer.Transition getEntryTransition() {
        return this.treeToBenchTransition;
    }
}
