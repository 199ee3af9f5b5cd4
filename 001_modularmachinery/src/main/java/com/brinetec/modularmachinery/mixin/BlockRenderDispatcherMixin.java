/*
 * Hooks Forge's BlockRenderDispatcher.renderBatched, the overload with ModelData and RenderType that a chunk
 * section rebuild calls for each block's model (the game's own renderBatched, m_234355_, hands on to it): no block
 * model is drawn where WorldHidingHooks.hiddenModel says so. The hidden parts are air to the rebuild already, so
 * this leaves out the controller's own block model while its geo model is drawn in its place.
 */
package com.brinetec.modularmachinery.mixin;

import com.brinetec.modularmachinery.render.WorldHidingHooks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockRenderDispatcher.class)
public abstract class BlockRenderDispatcherMixin {
    @Inject(method = "renderBatched(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;"
            + "Lnet/minecraft/world/level/BlockAndTintGetter;Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;"
            + "Lnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void mmr$skipHiddenModel(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType,
            CallbackInfo callback) {
        if (WorldHidingHooks.hiddenModel(level, pos)) callback.cancel();
    }
}
