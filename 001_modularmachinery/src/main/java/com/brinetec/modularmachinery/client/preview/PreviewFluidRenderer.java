/*
 * Draws a structure block's fluid into a preview. The class extends RenderType only to reach its
 * protected static factory and state shards, which build TYPE, a quad render type on the block
 * atlas. render pushes the pose, moves it to the block's position and hands the dispatcher a
 * wrapping consumer that removes the chunk-section offset, applies the pose's matrices and forces
 * full brightness.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brinetec.modularmachinery.machine.StructurePreview;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.pipeline.VertexConsumerWrapper;

public final class PreviewFluidRenderer extends RenderType {
    /**
     * Needed only to satisfy the superclass; it is never called here.
     */
    private PreviewFluidRenderer() {
        super("preview_fluid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS,
                256, false, true, () -> {}, () -> {});
    }

    public static final RenderType TYPE = m_173215_("preview_fluid", DefaultVertexFormat.f_85811_,
            VertexFormat.Mode.QUADS, 256, false, true, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173108_)
                    .m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110675_(f_110123_).m_110691_(false));

    static void render(BlockRenderDispatcher dispatcher, BlockAndTintGetter level,
                       StructurePreview.Block block, int variant, PoseStack pose,
                       MultiBufferSource buffers) {
        BlockState state = block.variantState(variant);
        // Returns before the pose is pushed when m_76178_ holds for the block's fluid state, so no
        // pop is needed.
        if (state.m_60819_().m_76178_()) return;
        // The pop in finally keeps the caller's pose balanced even if the dispatcher throws.
        pose.m_85836_();
        try {
            pose.m_252880_(block.pos().m_123341_(), block.pos().m_123342_(), block.pos().m_123343_());
            dispatcher.m_234363_(block.pos(), level,
                    transformed(buffers.m_6299_(TYPE), pose.m_85850_(), block.pos()),
                    state, state.m_60819_());
        } finally {
            pose.m_85849_();
        }
    }

    public static VertexConsumer transformed(VertexConsumer target, PoseStack.Pose pose, BlockPos pos) {
        return new VertexConsumerWrapper(target) {
            // Example: a block at (18, 5, -3) gives offsets 2, 5 and 13, since -3 & 15 is 13; x
            // values of 2 to 3 become 0 to 1, and the pose's translation of 18 puts them at 18 to
            // 19.
            @Override public VertexConsumer m_5483_(double x, double y, double z) {
                // Liquid vertices arrive relative to the chunk section; drop that offset
                // and apply the preview pose instead.
                parent.m_252986_(pose.m_252922_(), (float) (x - (pos.m_123341_() & 15)),
                        (float) (y - (pos.m_123342_() & 15)), (float) (z - (pos.m_123343_() & 15)));
                return this;
            }

            @Override public VertexConsumer m_5601_(float x, float y, float z) {
                // Normals go through the pose's second matrix so lighting directions follow any
                // rotation in the preview pose.
                parent.m_252939_(pose.m_252943_(), x, y, z);
                return this;
            }

            // 15728880 is 0xF000F0, which is 240 in each 16-bit half.
            @Override public VertexConsumer m_7120_(int u, int v) {
                // Full brightness regardless of the sampled light.
                parent.m_85969_(15728880);
                return this;
            }
        };
    }
}
