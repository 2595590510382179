/*
 * Builds sound names by putting "honk-" in front of the name AnimationNames.nameOf gives for a
 * number, and caches four of them in one shared array when the class loads.
 */
package app.honk;

import anim.AnimationNames;

public final class HonkSoundNames {
    public static final HonkSoundNames INSTANCE = new HonkSoundNames();
    private static final String[] honkNames;

    private HonkSoundNames() {
    }

    public final String[] getHonkNames() {
        return honkNames;
    }

    static {
        // Safe to call honkName here because INSTANCE is declared first and so is already
        // assigned.
        String[] names = new String[4];
        names[0] = INSTANCE.honkName(2);
        names[1] = INSTANCE.honkName(4);
        names[2] = INSTANCE.honkName(8);
        names[3] = INSTANCE.honkName(9);
        honkNames = names;
    }

    public final String honkName(int i) {
        return "honk-" + AnimationNames.nameOf(i);
    }
}
