/*
 * Hooks the client's chunk render region, RenderChunkRegion, the view of the level that a chunk section rebuild
 * reads its blocks from: getBlockState (m_8055_) and getFluidState (m_6425_) hand back air and no fluid at the
 * hidden parts of formed machines, so the rebuild draws neither the parts nor their fluids and draws the faces of
 * the blocks next to them. The region is a WorldHidingHooks.RenderView that stands for its level (f_112908_).
 */
package com.brinetec.modularmachinery.mixin;

import com.brinetec.modularmachinery.render.WorldHidingHooks;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderChunkRegion.class)
public abstract class RenderChunkRegionMixin implements WorldHidingHooks.RenderView {
    @Shadow @Final protected Level f_112908_;

    @Override
    public Object mmr$visibilityWorld() {
        return f_112908_;
    }

    @Inject(method = "m_8055_", at = @At("HEAD"), cancellable = true)
    private void mmr$hiddenBlock(BlockPos pos, CallbackInfoReturnable<BlockState> callback) {
        if (WorldHidingHooks.hiddenComponent(this, pos)) callback.setReturnValue(WorldHidingHooks.air());
    }

    @Inject(method = "m_6425_", at = @At("HEAD"), cancellable = true)
    private void mmr$hiddenFluid(BlockPos pos, CallbackInfoReturnable<FluidState> callback) {
        if (WorldHidingHooks.hiddenComponent(this, pos)) callback.setReturnValue(WorldHidingHooks.emptyFluid());
    }
}
