/*
 * Checks three small pieces: flag classes whose StyledNode base field enabled is kept apart from
 * their own isEnabled value, the fixed list of honk sound names, and the order of the home-out
 * animation paths.
 */
package app.state.flags;

import static org.junit.Assert.*;

import app.honk.HonkSoundNames;
import app.scene.paths.ScenePaths;
import org.junit.Test;

public class AppPartsTest {
    @Test
    public void flagsKeepTheBaseValueApartFromTheirOwn() {
        DefaultEnabledFlag flag = new DefaultEnabledFlag();
        assertTrue(((StyledNode) flag).enabled);
        assertFalse(flag.isEnabled());
        FlagState state = new FlagState(true);
        state.setEnabled(true);
        assertTrue(state.isEnabled());
        // A false constructor argument leaves the base field false.
        assertFalse(((StyledNode) new FlagState(false)).enabled);
    }

    @Test
    public void honkNamesAreBuiltFromTheirIndexes() {
        assertArrayEquals(new String[] {"honk-2", "honk-4", "honk-8", "honk-9"},
                HonkSoundNames.INSTANCE.getHonkNames());
    }

    @Test
    public void homeOutAnimationsStartHappyThenSad() {
        assertArrayEquals(new String[] {"home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out"},
                ScenePaths.getHomeOutAnimations());
    }
}
