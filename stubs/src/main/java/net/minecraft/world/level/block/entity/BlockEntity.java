/* Stand-in for Minecraft's BlockEntity: per-position data of a block, saved to NBT, with Forge's capability and sync hooks. */
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    /** level. */
    @Nullable
    protected Level f_58857_;
    /** worldPosition. */
    protected final BlockPos f_58858_;
    /** remove. */
    protected boolean f_58859_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getLevel. */
    @Nullable
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel. */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** hasLevel. */
    public boolean m_58898_() {
        return f_58857_ != null;
    }

    /** getBlockPos. */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState. */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState: the level calls this when the state at this position changes but the entity stays. */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** getType. */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** isRemoved. */
    public boolean m_58901_() {
        return f_58859_;
    }

    /** setRemoved: the entity left the level; its capabilities go invalid. */
    public void m_7651_() {
        this.f_58859_ = true;
        invalidateCaps();
        requestModelDataUpdate();
    }

    /** clearRemoved. */
    public void m_6339_() {
        this.f_58859_ = false;
    }

    /** setChanged: tells the level this entity's data changed. */
    public void m_6596_() {
        if (f_58857_ != null) {
            m_155232_(f_58857_, f_58858_, blockState);
        }
    }

    /** setChanged(level, pos, state). */
    protected static void m_155232_(Level level, BlockPos pos, BlockState state) {
        level.m_151543_(pos);
        if (!state.m_60795_()) {
            level.m_46717_(pos, state.m_60734_());
        }
    }

    /** load. */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithoutMetadata. */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** saveWithId. */
    public final CompoundTag m_187481_() {
        CompoundTag tag = m_187482_();
        m_187468_(tag);
        return tag;
    }

    /** saveWithFullMetadata: data, type id and position. */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187481_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** saveId. */
    private void m_187468_(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.m_58954_(type);
        if (id == null) {
            throw new IllegalStateException(getClass() + " has an unregistered type");
        }
        tag.m_128359_("id", id.toString());
    }

    /** loadStatic: builds the entity its tag's "id" names, then loads the tag; null for an unknown id or a state it doesn't fit. */
    @Nullable
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null) {
            return null;
        }
        BlockEntityType<?> type = net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id);
        if (type == null) {
            return null;
        }
        BlockEntity entity = type.m_155264_(pos, state);
        if (entity != null) {
            entity.m_142466_(tag);
        }
        return entity;
    }

    /** getUpdateTag: what the chunk sends the client about this entity; empty by default. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** getUpdatePacket: the packet for a block update; none by default. */
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    /** Forge: the client received this entity's update packet. */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            m_142466_(tag);
        }
    }

    /** Forge: the client received this entity's update tag with its chunk. */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /** Forge: the entity was added to a loaded level. */
    public void onLoad() {
    }

    /** Forge: the chunk holding the entity was unloaded. */
    public void onChunkUnloaded() {
    }

    /** Forge: model data for rendering. */
    public ModelData getModelData() {
        return ModelData.EMPTY;
    }

    /** Forge: asks the renderer to fetch model data again. */
    public void requestModelDataUpdate() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + f_58858_;
    }
}
