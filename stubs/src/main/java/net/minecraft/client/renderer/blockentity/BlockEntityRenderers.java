/* Stand-in for Minecraft's BlockEntityRenderers: the renderer provider registered per block entity type. */
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new ConcurrentHashMap<>();

    /** register. */
    public static <T extends BlockEntity> void m_173590_(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The provider registered for a type, or null. */
    static BlockEntityRendererProvider<?> provider(BlockEntityType<?> type) {
        return PROVIDERS.get(type);
    }
}
