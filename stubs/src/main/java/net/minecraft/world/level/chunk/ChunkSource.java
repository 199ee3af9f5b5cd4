/* Stand-in for Minecraft's ChunkSource: hands out the chunks of a level. */
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements LightChunkGetter, AutoCloseable {
    /** getChunk(x, z, status, create). */
    @Nullable
    public abstract ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create);

    /** getChunk(x, z, create): a full chunk. */
    @Nullable
    public LevelChunk m_62227_(int x, int z, boolean create) {
        return (LevelChunk) m_7587_(x, z, ChunkStatus.f_62326_, create);
    }

    /** getChunkNow: the loaded chunk, or null. */
    @Nullable
    public LevelChunk m_7131_(int x, int z) {
        return m_62227_(x, z, false);
    }

    /** hasChunk. */
    public boolean m_5563_(int x, int z) {
        return m_7587_(x, z, ChunkStatus.f_62326_, false) != null;
    }

    @Nullable
    @Override
    public BlockGetter m_6196_(int x, int z) {
        return m_7587_(x, z, ChunkStatus.f_62326_, false);
    }

    /** tick. */
    public abstract void m_201698_(BooleanSupplier hasTimeLeft, boolean tickChunks);

    /** gatherStats. */
    public abstract String m_6754_();

    /** getLoadedChunksCount. */
    public abstract int m_8482_();

    /** getLightEngine. */
    public abstract LevelLightEngine m_7827_();

    @Override
    public void close() {
    }
}
