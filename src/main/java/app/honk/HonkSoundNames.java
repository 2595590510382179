package app.honk;

import anim.AnimationNames;

public final class HonkSoundNames {
    /**
     * Must stay declared before the static block, which calls honkName on INSTANCE; declared
     * later, it would still be null there.
     */
    public static final HonkSoundNames INSTANCE = new HonkSoundNames();
    private static final String[] honkNames;

    private HonkSoundNames() {
    }

    public final String[] getHonkNames() {
        return honkNames;
    }

    static {
        // Four names built from the AnimationNames indexes 2, 4, 8 and 9, in that order.
        String[] honkNames2 = new String[4];
        HonkSoundNames honkSoundNames = INSTANCE;
        honkNames2[0] = honkSoundNames.honkName(2);
        honkNames2[1] = honkSoundNames.honkName(4);
        honkNames2[2] = honkSoundNames.honkName(8);
        honkNames2[3] = honkSoundNames.honkName(9);
        honkNames = honkNames2;
    }

    public final String honkName(int i) {
        return "honk-" + AnimationNames.nameOf(i);
    }
}
