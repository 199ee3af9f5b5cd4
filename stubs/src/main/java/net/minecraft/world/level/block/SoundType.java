/* Stand-in for Minecraft's SoundType: the sounds of a block; only the volume and pitch are kept. */
package net.minecraft.world.level.block;

public class SoundType {
    /** WOOD. */
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    /** STONE. */
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);
    /** METAL. */
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F);
    /** GLASS. */
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);

    /** volume. */
    public final float f_56727_;
    /** pitch. */
    public final float f_56728_;

    public SoundType(float volume, float pitch) {
        this.f_56727_ = volume;
        this.f_56728_ = pitch;
    }

    /** getVolume. */
    public float m_56773_() {
        return f_56727_;
    }

    /** getPitch. */
    public float m_56774_() {
        return f_56728_;
    }
}
