/* Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    /** chunkPos. */
    protected final ChunkPos f_187604_;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) {
        this.f_187604_ = pos;
    }

    /** getPos. */
    public ChunkPos m_7697_() {
        return f_187604_;
    }

    /** setUnsaved. */
    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** isUnsaved. */
    public boolean m_6344_() {
        return unsaved;
    }
}
