/*
 * Hooks face culling, Block.shouldRenderFace (m_152444_): a face toward the position of a hidden model (a formed
 * machine's controller or one of its hidden parts) is drawn, since nothing is drawn there to cover it.
 */
package com.brinetec.modularmachinery.mixin;

import com.brinetec.modularmachinery.render.WorldHidingHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Block.class)
public abstract class BlockMixin {
    @Inject(method = "m_152444_", at = @At("HEAD"), cancellable = true)
    private static void mmr$faceNextToHiddenModel(BlockState state, BlockGetter level, BlockPos pos, Direction side,
            BlockPos neighbor, CallbackInfoReturnable<Boolean> callback) {
        if (WorldHidingHooks.hiddenNeighbor(level, pos, side)) callback.setReturnValue(true);
    }
}
