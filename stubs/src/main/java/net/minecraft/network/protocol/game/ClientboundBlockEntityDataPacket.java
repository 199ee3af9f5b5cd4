/* Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag sent to the client. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.function.Function;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag.m_128456_() ? null : tag;
    }

    /** Decodes a packet written by write. */
    public ClientboundBlockEntityDataPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.type = ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(buf.m_130281_());
        this.tag = buf.m_130260_();
    }

    /** create(entity, tagMaker). */
    public static ClientboundBlockEntityDataPacket m_195642_(BlockEntity entity, Function<BlockEntity, CompoundTag> tagMaker) {
        return new ClientboundBlockEntityDataPacket(entity.m_58899_(), entity.m_58903_(), tagMaker.apply(entity));
    }

    /** create: with the entity's update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity entity) {
        return m_195642_(entity, BlockEntity::m_5995_);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        // This stub writes the type as its registry name; Minecraft writes the type's numeric
        // registry id, so the bytes differ from the game's.
        buf.m_130085_(ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type));
        buf.m_130079_(tag);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_183623_(this);
    }

    /** getPos. */
    public BlockPos m_131703_() {
        return pos;
    }

    /** getType. */
    public BlockEntityType<?> m_195641_() {
        return type;
    }

    /** getTag: null when the tag was empty. */
    public CompoundTag m_131708_() {
        return tag;
    }
}
