/*
 * Item that toggles a machine controller's ghost preview when used on the controller. It acts only
 * when the clicked block entity is a controller with a preview machine id. Both use hooks go
 * through m_6225_, and only the client branch calls ClientPreview.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.client.ClientPreview;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * 机械投影仪：手持右键机械控制器，切换全息预览投影。
 * 右键在服务端没有副作用，只在客户端切换控制器的预览。
 */
public class MachineProjectorItem extends Item {

    public MachineProjectorItem(Properties properties) {
        super(properties);
    }

    /**
     * Uses the same checks as m_6225_, so the result does not depend on which hook reaches the
     * item first.
     */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // 先于方块自身的右键交互处理。
        return m_6225_(context);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockEntity blockEntity = level.m_7702_(pos);
        // PASS lets the normal interaction proceed on any other block, or on a controller whose
        // preview machine id is null.
        if (!(blockEntity instanceof MachineControllerBlockEntity controller)
                || controller.previewMachineId() == null) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            // 客户端类只在客户端分支中引用。
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    ClientPreview.toggleGhostPreview(
                            controller, pos, context.m_43723_()));
            // SUCCESS on the client once the preview has been toggled.
            return InteractionResult.SUCCESS;
        }
        // The other branch returns CONSUME and changes nothing, so the click is claimed on both
        // sides without any server-side state change.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        // Adds one grey translated line.
        tooltip.add(Component.m_237115_("tooltip.modular_machinery_reborn.machine_projector")
                .m_130940_(ChatFormatting.GRAY));
    }

}
