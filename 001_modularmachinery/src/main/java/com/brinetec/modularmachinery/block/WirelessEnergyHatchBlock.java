/*
 * Defines the wireless energy hatch block, which stores its tier in a SIZE state property and
 * leaves energy and network handling to a block entity made by FluxHatchRegistry from the hatch
 * kind's input flag. On the server, the ticker forwards every tick to serverTick, a main-hand use
 * opens the network screen, placing the block records the placer's UUID as owner, and comparator
 * output comes from the hatch's energy buffer. Each access first checks that the block entity at
 * the position is a WirelessEnergyHatch, so any other entity, or none, is skipped, and the
 * comparator then reads 0.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.compat.fluxnetworks.FluxHatchRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Flux Networks energy hatch (input or output). Right-clicking opens the network screen for the player, and the placing player
 * becomes the owner. A {@link #SIZE} property holds the hatch tier.
 */
public final class WirelessEnergyHatchBlock extends MachineHatchBlock {

    /**
     * The allowed values are exactly the ENERGY_LADDER tiers, so a tier outside that list can
     * never be a state of this block.
     */
    public static final EnumProperty<HatchTier> SIZE =
        EnumProperty.m_61598_("size", HatchTier.class, HatchTier.ENERGY_LADDER.toArray(new HatchTier[0]));

    public WirelessEnergyHatchBlock(HatchKind kind, BlockBehaviour.Properties properties) {
        super(kind, properties);
        // The default state takes the first ladder entry, so the ladder must not be empty when
        // this block is built.
        this.m_49959_(this.m_49966_().m_61124_(SIZE, HatchTier.ENERGY_LADDER.get(0)));
    }

    @Override
    public EnumProperty<HatchTier> sizeProperty() {
        return SIZE;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SIZE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return FluxHatchRegistry.create(pos, state, kind().isInput());
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is true, so serverTick only runs where that flag is
        // false.
        return level.f_46443_ ? null
            : (lvl, pos, st, be) -> {
                if (be instanceof WirelessEnergyHatch hatch) hatch.serverTick();
            };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Open the network screen for the player (server side only).
        if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND && level.m_7702_(pos) instanceof WirelessEnergyHatch hatch) {
            hatch.openNetwork(player);
        }
        // The result depends only on the side, not on whether a hatch was found or a screen
        // opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Remember who placed it as the owner.
        if (!level.f_46443_ && placer != null && level.m_7702_(pos) instanceof WirelessEnergyHatch hatch) {
            hatch.setOwner(placer.m_20148_());
        }
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return level.m_7702_(pos) instanceof WirelessEnergyHatch hatch ? ComparatorLevels.energy(hatch.energyStorage()) : 0;
    }
}
