/*
 * A machine blueprint: an item naming one machine under the "machine" key of its tag. Put into a
 * controller's blueprint slot it tells an unbound controller which machine to form as (and lets
 * machines that require a blueprint form at all); previews and assemblies build that machine.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.client.ClientPreview;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public class BlueprintItem extends Item {
    public static final String MACHINE_TAG = "machine";

    public BlueprintItem(Item.Properties properties) {
        super(properties);
    }

    /** One blueprint of the given item bound to the machine. */
    public static ItemStack forMachine(Item item, ResourceLocation machine) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_(MACHINE_TAG, machine.toString());
        return stack;
    }

    /** The machine the blueprint names, or null for an unbound blueprint or another item. */
    @Nullable
    public static ResourceLocation machineOf(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof BlueprintItem)) return null;
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128425_(MACHINE_TAG, 8) ? null : ResourceLocation.m_135820_(tag.m_128461_(MACHINE_TAG));
    }

    /**
     * Using a bound blueprint opens its machine's structure preview on the client (nothing happens
     * for an unbound blueprint or an unknown machine); the server side only reports the use.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        ResourceLocation machine = machineOf(stack);
        if (machine == null) return InteractionResultHolder.m_19098_(stack);
        if (level.f_46443_) {
            MachineRegistry.byId(machine, true).ifPresent(definition -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPreview.openBlueprint(definition)));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        ResourceLocation machine = machineOf(stack);
        if (machine == null) {
            tooltip.add(Component.m_237115_("tooltip.modular_machinery_reborn.blueprint.empty").m_130940_(ChatFormatting.GRAY));
            return;
        }
        Component name = MachineRegistry.byId(machine, level == null || level.f_46443_)
                .map(definition -> definition.displayName())
                .orElseGet(() -> Component.m_237113_(machine.toString()));
        tooltip.add(Component.m_237110_("tooltip.modular_machinery_reborn.blueprint.machine", name).m_130940_(ChatFormatting.GRAY));
    }
}
