/* Stand-in for Minecraft's ItemBlockRenderTypes: remembers the chunk render layer set for each block. */
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> LAYERS = new ConcurrentHashMap<>();

    /** Forge's setRenderLayer. */
    public static void setRenderLayer(Block block, RenderType type) {
        LAYERS.put(block, type);
    }

    /** getChunkRenderType: the layer set for the state's block, solid otherwise. */
    public static RenderType m_109282_(BlockState state) {
        return LAYERS.getOrDefault(state.m_60734_(), RenderType.m_110451_());
    }
}
