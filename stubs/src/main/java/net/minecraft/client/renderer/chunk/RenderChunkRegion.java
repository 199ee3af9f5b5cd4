/* Stand-in for Minecraft's RenderChunkRegion: the view of a level that a chunk section rebuild reads its blocks
   from. The stand-in client builds no chunk meshes, so only the level it stands over is kept. */
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

public class RenderChunkRegion {
    protected final Level f_112908_;

    RenderChunkRegion(Level level) {
        this.f_112908_ = level;
    }
}
