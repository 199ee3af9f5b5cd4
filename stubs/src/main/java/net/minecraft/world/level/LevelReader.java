/* Stand-in for Minecraft's LevelReader: read access to a level. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;

public interface LevelReader extends BlockAndTintGetter {
    /** isClientSide. */
    boolean m_5776_();

    /** registryAccess. */
    RegistryAccess m_9598_();

    /** hasChunkAt. */
    boolean m_46805_(BlockPos pos);
}
