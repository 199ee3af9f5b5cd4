/* Stand-in for Minecraft's SoundEvents: the vanilla sounds the code plays. */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** BUCKET_EMPTY. */
    public static final SoundEvent f_11778_ = SoundEvent.m_262824_(new ResourceLocation("item.bucket.empty"));
    /** STONE_PLACE. */
    public static final SoundEvent f_12447_ = SoundEvent.m_262824_(new ResourceLocation("block.stone.place"));

    private SoundEvents() {
    }
}
