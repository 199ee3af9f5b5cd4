/*
 * Defines the machine controller block: it keeps one FACING property and delegates interaction,
 * item drops, comparator output and ticking to the MachineControllerBlockEntity at its position.
 * Each instance may carry a bound machine id, which selects its shape from MachineRegistry, and a
 * factory flag, which chooses which screen is opened. The block and its entity share no fields.
 * The block only looks up the entity by position on each call, so every hook tolerates that entity
 * being absent.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MachineControllerBlock extends Block implements EntityBlock {
    /**
     * FACING is the only property registered in m_7926_, and the constructor defaults it to NORTH,
     * so every state of this block has a defined facing.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Null means no machine is bound, and m_5940_ then returns the fallback shape without a
     * registry lookup.
     */
    @Nullable
    private final ResourceLocation boundMachine;
    /**
     * The one- and two-argument constructors pass false, so only the three-argument form can make
     * a factory controller.
     */
    private final boolean factory;

    public MachineControllerBlock(BlockBehaviour.Properties properties) {
        this(null, false, properties);
    }

    public MachineControllerBlock(@Nullable ResourceLocation boundMachine, BlockBehaviour.Properties properties) {
        this(boundMachine, false, properties);
    }

    public MachineControllerBlock(@Nullable ResourceLocation boundMachine, boolean factory, BlockBehaviour.Properties properties) {
        super(properties);
        this.boundMachine = boundMachine;
        this.factory = factory;
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    public ResourceLocation boundMachine() {
        return boundMachine;
    }

    public boolean factory() {
        return factory;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing comes from context.m_8125_() with m_122424_ applied to it.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation derived from the current FACING, so it reuses the
        // same rotation path as m_6843_.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When level.f_46443_ is set, or the hand is not MAIN_HAND, this returns before reading
        // the block entity. Both return paths pass the same flag to m_19078_, so the result
        // depends only on f_46443_.
        if (level.f_46443_ || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // If the entity at pos is missing or of another type, nothing opens, but the result is
        // unchanged.
        if (level.m_7702_(pos) instanceof MachineControllerBlockEntity controller) {
            if (factory) {
                // The ServerPlayer cast is reached only when level.f_46443_ is false.
                controller.openFactory((ServerPlayer) player);
            } else {
                controller.open(player);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Example: a bound id with a custom box gives Shapes.m_83064_(box). A box equal to
        // FULL_CONTROLLER_BOUNDING_BOX reuses the shared m_83144_ shape. An id that the registry
        // cannot resolve for this level also falls back to m_83144_.
        return boundMachine == null
                ? Shapes.m_83144_()
                : MachineRegistry.byId(boundMachine, level)
                        .map(MachineDefinition::controllerBoundingBox)
                        .map(box -> box.equals(MachineDefinition.FULL_CONTROLLER_BOUNDING_BOX)
                                ? Shapes.m_83144_()
                                : Shapes.m_83064_(box))
                        .orElseGet(Shapes::m_83144_);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Shares m_5940_'s lookup, so the two shapes never differ.
        return m_5940_(state, level, pos, context);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MachineControllerBlockEntity(pos, state);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof MachineControllerBlockEntity controller) {
            // This runs before super, while the entity is still reachable at pos.
            controller.clearDistributedMachineColor(state.m_61143_(FACING));
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The check is true only when the replacement is a different block. A same-block state
        // change, such as a new FACING after rotation, keeps the stored items and the machine
        // color.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof MachineControllerBlockEntity controller) {
            controller.clearDistributedMachineColor(state.m_61143_(FACING));
            ItemStackDrops.pop(level, pos, controller.items());
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.m_49635_(state, params);
        // The owner is written only onto drops whose item matches m_5456_. Other drops, and every
        // drop when the owner is null, are returned untouched.
        if (params.m_287159_(LootContextParams.f_81462_) instanceof MachineControllerBlockEntity controller
                && controller.getOwner() != null) {
            for (ItemStack drop : drops) {
                if (drop.m_150930_(m_5456_())) {
                    ControllerSecurity.putOwner(drop.m_41784_(), controller.getOwner());
                }
            }
        }
        return drops;
    }

    @Override
    public boolean m_7278_(BlockState state) {
        // Enabled for every state, so m_6782_ is always consulted.
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // Yields 0 when no controller entity is present. Otherwise the level comes from the
        // working and formed flags.
        return level.m_7702_(pos) instanceof MachineControllerBlockEntity controller
                ? ComparatorLevels.controller(controller.isWorking(), controller.isFormed())
                : 0;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No side check is made, so this ticker is returned on both logical sides. Any other
        // entity type gets null.
        return type == ModBlocks.MACHINE_CONTROLLER_ENTITY.get()
                ? (level1, pos, state1, blockEntity) -> MachineControllerBlockEntity.tick(level1, pos, state1, (MachineControllerBlockEntity) blockEntity)
                : null;
    }
}
