/*
 * Walk scene for the road zone. It registers two owned scene roots and supplies the road-to-tree
 * track as its entry transition.
 */
package app.scene.walk;

import village.SceneRoot;

public final class RoadToTreeScene extends WalkScene {
    private final track.TrackPlayer.Transition roadToTreeTransition = new track.TrackPlayer.Transition("walk/transition/road_to_tree", false);

    public RoadToTreeScene(float scale) {
        super(WalkMap.Zone.ROAD, scale);
        // Both roots are created with the same number, 0, and differ only in their target's second
        // argument, 1 versus 2.
        SceneRoot root1 = new SceneRoot(0);
        root1.setOwner(getOwner());
        root1.setTargets(new SceneRoot.Target[]{new SceneRoot.Target(3, 1)});
        SceneRoot root2 = new SceneRoot(0);
        root2.setOwner(getOwner());
        root2.setTargets(new SceneRoot.Target[]{new SceneRoot.Target(3, 2)});
        SceneRoot[] roots = new SceneRoot[]{root1, root2};
        setRoots(roots);
    }

    @Override
    public track.TrackPlayer.Transition getEntryTransition() {
        return this.roadToTreeTransition;
    }
}
