/*
 * The item of a controller block, bound to one machine or (generic controller) to none. Placing it
 * obeys the controller security rule: with enable-security-system on, only the owner named in the
 * item's "owner" tag (or a creative player) may place it. The placed controller records that owner,
 * or the placing player when the item names none. A bound controller is named after its machine.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.block.ControllerSecurity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class MachineControllerItem extends BlockItem {
    @Nullable
    private final ResourceLocation boundMachine;

    public MachineControllerItem(Block block, @Nullable ResourceLocation boundMachine, Item.Properties properties) {
        super(block, properties);
        this.boundMachine = boundMachine;
    }

    /** The machine this controller is made for, or null for the generic controller. */
    @Nullable
    public ResourceLocation boundMachine() {
        return boundMachine;
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        UUID owner = ControllerSecurity.ownerOf(stack);
        if (player != null && !ControllerSecurity.canPlace(ModConfig.enableSecuritySystem(), player.m_7500_(),
                owner, player.m_20148_())) {
            return InteractionResult.FAIL;
        }
        // Read before placing: placing may use up the stack.
        UUID recorded = owner != null ? owner : player == null ? null : player.m_20148_();
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        InteractionResult result = super.m_40576_(context);
        if (result.m_19077_() && recorded != null && !level.f_46443_
                && level.m_7702_(pos) instanceof MachineControllerBlockEntity controller) {
            controller.setOwner(recorded);
        }
        return result;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (boundMachine == null) return super.m_7626_(stack);
        return Component.m_237110_("block.modular_machinery_reborn.machine_controller.bound", machineName(null));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        if (boundMachine != null) {
            tooltip.add(Component.m_237110_("tooltip.modular_machinery_reborn.controller.machine", machineName(level))
                    .m_130940_(ChatFormatting.GRAY));
        }
        UUID owner = ControllerSecurity.ownerOf(stack);
        if (owner != null) {
            tooltip.add(Component.m_237110_("tooltip.modular_machinery_reborn.controller.owner", owner.toString())
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    private Component machineName(@Nullable Level level) {
        Optional<MachineDefinition> definition = level == null ? MachineRegistry.byId(boundMachine)
                : MachineRegistry.byId(boundMachine, level);
        if (definition.isEmpty()) definition = MachineRegistry.clientById(boundMachine);
        return definition.map(MachineDefinition::displayName).orElseGet(() -> Component.m_237113_(String.valueOf(boundMachine)));
    }
}
