/* Stand-in for Minecraft's LevelRenderer: light lookup and section re-render requests (recorded only). */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /** Full sky and block light, packed. */
    private static final int FULL_BRIGHT = 15728880;
    private long dirtyRequests;

    /** getLightColor: there is no light engine here, so every block is fully lit. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return FULL_BRIGHT;
    }

    /** setBlocksDirty. */
    public void m_109494_(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtyRequests++;
    }

    /** Stand-in read-back: how many re-render requests were made. */
    public long dirtyRequests() {
        return dirtyRequests;
    }
}
