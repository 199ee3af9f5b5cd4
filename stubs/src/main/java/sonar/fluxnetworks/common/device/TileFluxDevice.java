/* Stand-in for Flux Networks' TileFluxDevice: a block entity that joins a flux network, saves its settings and sends
   them, with its network colour, to the client's copy (update tag and packet). */
package sonar.fluxnetworks.common.device;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import sonar.fluxnetworks.api.FluxConstants;
import sonar.fluxnetworks.api.device.IFluxDevice;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.TransferHandler;

public abstract class TileFluxDevice extends BlockEntity implements IFluxDevice {
    public static final int MAX_CUSTOM_NAME_LENGTH = 24;

    protected static final int FLAG_FIRST_LOADED = 0x40;
    protected static final int FLAG_SETTING_CHANGED = 0x80;
    protected static final int FLAG_FORCED_LOADING = 0x100;
    protected static final int FLAG_ENERGY_CHANGED = 0x200;

    private FluxNetwork mNetwork = FluxNetwork.INVALID;
    private int mNetworkID = FluxConstants.INVALID_NETWORK_ID;
    private String mCustomName = "";
    private UUID mPlayerUUID = Util.f_137441_;
    @Nullable
    private Player mPlayerUsing;

    public int mClientColor = FluxConstants.INVALID_NETWORK_COLOR;
    protected int mFlags;

    protected TileFluxDevice(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public abstract TransferHandler getTransferHandler();

    public FluxNetwork getNetwork() {
        return mNetwork;
    }

    @Override
    public int getNetworkID() {
        return mNetworkID;
    }

    /** Moves this device to the network (INVALID disconnects it); false when the network refuses it. */
    public boolean connect(FluxNetwork network) {
        if (mNetwork == network) {
            return true;
        }
        if (!network.enqueueConnectionAddition(this)) {
            return false;
        }
        mNetwork.enqueueConnectionRemoval(this, false);
        mNetwork = network;
        mNetworkID = network.getNetworkID();
        getTransferHandler().onNetworkChanged();
        mFlags |= FLAG_SETTING_CHANGED;
        return true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            connect(FluxNetwork.get(mNetworkID));
        }
        mFlags |= FLAG_FIRST_LOADED;
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if ((mFlags & FLAG_FIRST_LOADED) != 0) {
            mNetwork.enqueueConnectionRemoval(this, false);
            getTransferHandler().clearLocalStates();
            mFlags &= ~FLAG_FIRST_LOADED;
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if ((mFlags & FLAG_FIRST_LOADED) != 0) {
            mNetwork.enqueueConnectionRemoval(this, true);
            getTransferHandler().clearLocalStates();
            mFlags &= ~FLAG_FIRST_LOADED;
        }
    }

    protected void onServerTick() {
        if ((mFlags & FLAG_SETTING_CHANGED) != 0) {
            sendBlockUpdate();
            mFlags &= ~FLAG_SETTING_CHANGED;
        }
        mFlags &= ~FLAG_ENERGY_CHANGED;
    }

    public void markEnergyChanged() {
        mFlags |= FLAG_ENERGY_CHANGED;
    }

    /** A player opens the device's settings. */
    public void onPlayerInteract(Player player) {
        mPlayerUsing = player;
    }

    @Nullable
    public Player getPlayerUsing() {
        return mPlayerUsing;
    }

    public void sendBlockUpdate() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public UUID getOwnerUUID() {
        return mPlayerUUID;
    }

    public void setOwnerUUID(UUID uuid) {
        mPlayerUUID = uuid;
    }

    @Override
    public String getCustomName() {
        return mCustomName;
    }

    public void setCustomName(String name) {
        mCustomName = name;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        readCustomTag(tag, FluxConstants.NBT_SAVE_ALL);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        writeCustomTag(tag, FluxConstants.NBT_SAVE_ALL);
    }

    /** getUpdateTag: the chunk data a client's copy is made from, written as a tile update. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        writeCustomTag(tag, FluxConstants.NBT_TILE_UPDATE);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        readCustomTag(tag, FluxConstants.NBT_TILE_UPDATE);
    }

    /** getUpdatePacket: each block update sends the update tag. */
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        readCustomTag(packet.m_131708_(), FluxConstants.NBT_TILE_UPDATE);
    }

    public void writeCustomTag(CompoundTag tag, byte type) {
        tag.m_128405_(FluxConstants.NETWORK_ID, mNetworkID);
        tag.m_128359_(FluxConstants.CUSTOM_NAME, mCustomName);
        getTransferHandler().writeCustomTag(tag, type);
        if (type == FluxConstants.NBT_SAVE_ALL) {
            tag.m_128362_(FluxConstants.PLAYER_UUID, mPlayerUUID);
        } else if (type == FluxConstants.NBT_TILE_UPDATE) {
            tag.m_128362_(FluxConstants.PLAYER_UUID, mPlayerUUID);
            tag.m_128405_(FluxConstants.CLIENT_COLOR, mNetwork.getNetworkColor());
            tag.m_128405_(FluxConstants.FLAGS, mFlags);
        }
    }

    public void readCustomTag(CompoundTag tag, byte type) {
        if (type == FluxConstants.NBT_TILE_SETTINGS) {
            if (tag.m_128441_(FluxConstants.CUSTOM_NAME)) {
                String name = tag.m_128461_(FluxConstants.CUSTOM_NAME);
                if (name.length() > MAX_CUSTOM_NAME_LENGTH) {
                    throw new IllegalArgumentException("Custom name longer than " + MAX_CUSTOM_NAME_LENGTH);
                }
                mCustomName = name;
            }
            getTransferHandler().readCustomTag(tag, type);
            mFlags |= FLAG_SETTING_CHANGED;
            return;
        }
        mNetworkID = tag.m_128451_(FluxConstants.NETWORK_ID);
        mCustomName = tag.m_128461_(FluxConstants.CUSTOM_NAME);
        getTransferHandler().readCustomTag(tag, type);
        if (type == FluxConstants.NBT_SAVE_ALL) {
            mPlayerUUID = tag.m_128342_(FluxConstants.PLAYER_UUID);
        } else if (type == FluxConstants.NBT_TILE_UPDATE) {
            mPlayerUUID = tag.m_128342_(FluxConstants.PLAYER_UUID);
            mClientColor = tag.m_128451_(FluxConstants.CLIENT_COLOR);
            mFlags = tag.m_128451_(FluxConstants.FLAGS);
        }
    }
}
