/* Stand-in for Minecraft's BlockEntityRendererProvider: makes a renderer from the render context. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** create. */
    BlockEntityRenderer<T> m_173570_(Context context);

    /**
     * Holds just the dispatcher, unlike the game's richer context.
     */
    class Context {
        private final BlockEntityRenderDispatcher dispatcher;

        public Context(BlockEntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /** getBlockEntityRenderDispatcher. */
        public BlockEntityRenderDispatcher m_173581_() {
            return dispatcher;
        }
    }
}
