/*
 * Singleton holding three fixed lists of asset paths, for home-out, home-in and track animations.
 */
package app.scene.paths;

public final class ScenePaths {
    public static final ScenePaths INSTANCE = new ScenePaths();
    /**
     * The getters return these arrays themselves, not copies, so a caller that writes into one
     * changes it for every later caller.
     */
    private static final String[] homeOutPaths = {"home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out"};
    private static final String[] homeInPaths = {"home_in/scene", "home_in/direct", "home_in", "home_in/scene_pig2"};
    private static final String[] trackPaths = {"tracks/head1/right_profil", "tracks/head1/34", "tracks/head1/34_to_anfas", "tracks/head1/anfas_to_flip34"};

    private ScenePaths() {
    }

    public final String[] getTrackPaths() {
        return trackPaths;
    }

    public final String[] getHomeInPaths() {
        return homeInPaths;
    }

    /**
     * Unlike the two instance getters, this one is static and needs no INSTANCE.
     */
    public static String[] getHomeOutAnimations() {
        return homeOutPaths;
    }
}
