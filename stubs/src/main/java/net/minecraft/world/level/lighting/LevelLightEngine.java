/* Stand-in for Minecraft's LevelLightEngine: light is not computed here; every position is fully lit. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final LightChunkGetter chunks;

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
    }

    /** getRawBrightness. */
    public int m_75831_(BlockPos pos, int darkening) {
        return Math.max(0, 15 - darkening);
    }

    /** checkBlock. */
    public void m_7174_(BlockPos pos) {
    }
}
