/*
 * The block of one hatch kind. All tiers of a kind share the block: the tier is the block's "size"
 * state (the kind's sizeProperty, over the kind's ladder), which each tier's PropertyBlockItem sets
 * on placement. The block makes a MachineHatchBlockEntity, ticks it on the server, opens its menu
 * on a main-hand use, drops its items and gives a comparator signal from its contents. Subclasses
 * (ME buses, wireless hatches) bring their own size property, block entity and ticker.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.config.DisplayNumbers;
import com.brinetec.modularmachinery.config.EnergyDisplay;
import com.brinetec.modularmachinery.config.HatchConfig;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.item.PropertyBlockItem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class MachineHatchBlock extends Block implements EntityBlock {
    /**
     * The state definition is built inside Block's constructor, before this class's fields are
     * set, so the kind being built is handed to m_7926_ through this thread-local.
     */
    private static final ThreadLocal<HatchKind> BUILDING = new ThreadLocal<>();

    private final HatchKind kind;

    public MachineHatchBlock(HatchKind kind, BlockBehaviour.Properties properties) {
        super(building(kind, properties));
        BUILDING.remove();
        this.kind = kind;
        EnumProperty<HatchTier> size = sizeProperty();
        // The smallest tier of the ladder is the default; subclasses may set their own.
        if (size != null && m_49966_().m_61138_(size) && size.m_6908_().contains(kind.ladder().get(0))) {
            m_49959_(m_49966_().m_61124_(size, kind.ladder().get(0)));
        }
    }

    private static BlockBehaviour.Properties building(HatchKind kind, BlockBehaviour.Properties properties) {
        BUILDING.set(kind);
        return properties;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        HatchKind building = BUILDING.get();
        if (building != null) builder.m_61104_(building.sizeProperty());
    }

    public HatchKind kind() {
        return kind;
    }

    /** The state property holding the tier. */
    public EnumProperty<HatchTier> sizeProperty() {
        return kind.sizeProperty();
    }

    /** The tier of a state of this block; the ladder's first tier when the state has none. */
    public HatchTier tier(BlockState state) {
        EnumProperty<HatchTier> size = sizeProperty();
        return size != null && state.m_61138_(size) ? state.m_61143_(size) : kind.ladder().get(0);
    }

    /** The tooltip line saying how much a hatch of this kind and tier holds. */
    public static Component capacityComponent(HatchKind kind, HatchTier tier) {
        return switch (kind.family()) {
            case ITEM -> Component.m_237110_("tooltip.modular_machinery_reborn.hatch.slots", tier.itemSlots());
            case FLUID -> Component.m_237110_("tooltip.modular_machinery_reborn.hatch.fluid_capacity",
                    DisplayNumbers.grouped(HatchConfig.fluidHatchCapacity(tier)));
            case ENERGY -> {
                EnergyDisplay unit = ModConfig.energyDisplay();
                yield Component.m_237110_("tooltip.modular_machinery_reborn.hatch.energy_capacity",
                        DisplayNumbers.grouped(unit.display(HatchConfig.energyHatchCapacityLong(tier))),
                        DisplayNumbers.grouped(unit.display(HatchConfig.energyHatchTransferLong(tier))),
                        unit.label());
            }
        };
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MachineHatchBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Storage, auto-I/O and ME transfers all run on the server only.
        return level.f_46443_ ? null : (lvl, pos, st, be) -> {
            if (be instanceof MachineHatchBlockEntity hatch) hatch.serverTick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server
                && level.m_7702_(pos) instanceof MachineHatchBlockEntity hatch) {
            // The hatch is the menu provider; the position goes along so the client finds it.
            NetworkHooks.openScreen(server, hatch, pos);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean movedByPiston) {
        super.m_6861_(state, level, pos, neighborBlock, fromPos, movedByPiston);
        // A new or changed neighbour may take or give something now: auto-I/O tries at once.
        if (level.m_7702_(pos) instanceof MachineHatchBlockEntity hatch) hatch.neighbourChanged();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to another block spills the items; a tier change in place keeps them.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof MachineHatchBlockEntity hatch) {
            ItemStackDrops.pop(level, pos, hatch.itemHandler());
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    /** A hatch drops the item of its own tier. */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        ItemStack own = PropertyBlockItem.stackForState(state);
        if (own.m_41619_()) return super.m_49635_(state, params);
        List<ItemStack> drops = new ArrayList<>();
        drops.add(own);
        return drops;
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof MachineHatchBlockEntity hatch)) return 0;
        return switch (hatch.kind().family()) {
            case ITEM -> ComparatorLevels.items(hatch.itemHandler());
            case FLUID -> ComparatorLevels.tank(hatch.fluidTank());
            case ENERGY -> ComparatorLevels.energy(hatch.energyStorage());
        };
    }
}
