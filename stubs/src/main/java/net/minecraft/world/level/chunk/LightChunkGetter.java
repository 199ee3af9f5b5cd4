/* Stand-in for Minecraft's LightChunkGetter: what a light engine reads chunks from. */
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    /** getChunkForLighting. */
    @Nullable
    BlockGetter m_6196_(int x, int z);

    /** getLevel. */
    BlockGetter m_7653_();
}
