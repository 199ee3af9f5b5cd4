/* Stand-in for Minecraft's BlockRenderDispatcher: block and liquid drawing, which draws nothing here; the block
   states given to renderSingleBlock during the current frame are kept for read-back. */
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final List<BlockState> drawn = new ArrayList<>();

    /** renderLiquid. */
    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState blockState,
            FluidState fluidState) {
    }

    /** Forge's renderSingleBlock. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay, ModelData modelData, RenderType renderType) {
        drawn.add(state);
    }

    /** Stand-in read-back: the states renderSingleBlock drew since the frame began, in order. */
    public List<BlockState> drawnBlocks() {
        return List.copyOf(drawn);
    }

    /** Stand-in hook: a new frame begins (Minecraft.renderFrame). */
    public void beginFrame() {
        drawn.clear();
    }
}
