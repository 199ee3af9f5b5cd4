/* Stand-in for Minecraft's BlockState: a block with one combination of its property values; forwards the world hooks to the block. */
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Reads each answer off the block: the air, replaceable, light, sound, destroy-time and
 * correct-tool values come from the block's Properties on every call, where Minecraft stores
 * several of them when the state is built. Each world hook hands this state to the block's
 * matching overridable method, and shape queries without a context use the empty collision
 * context.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /** getBlock. */
    public Block m_60734_() {
        return f_61112_;
    }

    /** is(block). */
    public boolean m_60713_(Block block) {
        return f_61112_ == block;
    }

    /** isAir. */
    public boolean m_60795_() {
        return f_61112_.f_60439_.isAir;
    }

    /** canBeReplaced: air, liquids and other replaceable blocks. */
    public boolean m_247087_() {
        return f_61112_.f_60439_.replaceable;
    }

    /** hasBlockEntity. */
    public boolean m_155947_() {
        return f_61112_ instanceof EntityBlock;
    }

    /** getFluidState. */
    public FluidState m_60819_() {
        return f_61112_.m_5888_(this);
    }

    /** getLightEmission. */
    public int m_60791_() {
        return f_61112_.f_60439_.lightEmission.applyAsInt(this);
    }

    /** getSoundType. */
    public SoundType m_60827_() {
        return f_61112_.f_60439_.soundType;
    }

    /** getDestroySpeed. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return f_61112_.f_60439_.destroyTime;
    }

    /** requiresCorrectToolForDrops. */
    public boolean m_60834_() {
        return f_61112_.f_60439_.requiresCorrectToolForDrops;
    }

    /** getRenderShape. */
    public RenderShape m_60799_() {
        return f_61112_.m_7514_(this);
    }

    /** rotate. */
    public BlockState m_60717_(Rotation rotation) {
        return f_61112_.m_6843_(this, rotation);
    }

    /** mirror. */
    public BlockState m_60715_(Mirror mirror) {
        return f_61112_.m_6943_(this, mirror);
    }

    /** use. */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return f_61112_.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** getShape. */
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return f_61112_.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    /** getShape with a context. */
    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_61112_.m_5940_(this, level, pos, context);
    }

    /** getCollisionShape. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return f_61112_.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    /** hasAnalogOutputSignal. */
    public boolean m_60807_() {
        return f_61112_.m_7278_(this);
    }

    /** getAnalogOutputSignal. */
    public int m_60674_(Level level, BlockPos pos) {
        return f_61112_.m_6782_(this, level, pos);
    }

    /** onPlace. */
    public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        f_61112_.m_6807_(this, level, pos, oldState, movedByPiston);
    }

    /** onRemove. */
    public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        f_61112_.m_6810_(this, level, pos, newState, movedByPiston);
    }

    /** neighborChanged. */
    public void m_60690_(Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean movedByPiston) {
        f_61112_.m_6861_(this, level, pos, neighborBlock, fromPos, movedByPiston);
    }

    /** tick. */
    public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) {
        f_61112_.m_213897_(this, level, pos, random);
    }

    /** getDrops. */
    public List<ItemStack> m_287290_(LootParams.Builder params) {
        return f_61112_.m_49635_(this, params);
    }
}
