/* Stand-in for Minecraft's DifficultyInstance: the local difficulty at a place and time. */
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = base == Difficulty.PEACEFUL ? 0.0F : base.ordinal() * 0.75F;
    }

    /** getDifficulty. */
    public Difficulty m_19048_() {
        return base;
    }

    /** getEffectiveDifficulty. */
    public float m_19056_() {
        return effectiveDifficulty;
    }
}
