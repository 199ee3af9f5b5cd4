/*
 * Hooks BlockEntityRenderDispatcher.render (m_112267_), which the level renderer calls for each block entity in
 * view: the block entities at the hidden parts of formed machines are not drawn.
 */
package com.brinetec.modularmachinery.mixin;

import com.brinetec.modularmachinery.render.WorldHidingHooks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherMixin {
    @Inject(method = "m_112267_", at = @At("HEAD"), cancellable = true)
    private <E extends BlockEntity> void mmr$skipHiddenBlockEntity(E entity, float partialTick, PoseStack pose,
            MultiBufferSource buffers, CallbackInfo callback) {
        if (WorldHidingHooks.hiddenBlockEntity(entity)) callback.cancel();
    }
}
