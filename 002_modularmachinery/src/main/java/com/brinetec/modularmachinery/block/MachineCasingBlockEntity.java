package com.brinetec.modularmachinery.block;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries the machine color of a casing block, persists it and syncs it to
 * clients so the casing can be tinted.
 */
public final class MachineCasingBlockEntity extends BlockEntity {

    private static final String TAG_COLOR = "machineColor";

    /** Color of the owning machine, or {@code null} if untinted. */
    @Nullable
    private Integer machineColor;

    public MachineCasingBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlocks.CASING_ENTITY.get(), pos, state);
    }

    @Nullable
    public Integer machineColor() {
        return machineColor;
    }

    /** Set (or clear, with {@code null}) the color; persists and resyncs on change. */
    public void setMachineColor(@Nullable final Integer color) {
        // An equal color returns early, so repeated sets cause no save and no block update.
        if (Objects.equals(machineColor, color)) {
            return;
        }
        machineColor = color;
        m_6596_();
        // Only the server sends the update. Clients get the color through the data packet and
        // re-render in onDataPacket.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); // neighbors + clients
        }
    }

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        if (machineColor != null) {
            // A null color writes no key, and loading reads a missing key back as null.
            tag.m_128405_(TAG_COLOR, machineColor);
        }
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        // A missing key means untinted, which keeps saving and loading symmetric for null.
        machineColor = tag.m_128441_(TAG_COLOR) ? tag.m_128451_(TAG_COLOR) : null;
    }

    /* ---------------------------------------------------------------- */
    /*  Client sync                                                     */
    /* ---------------------------------------------------------------- */

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Re-renders the block on the client when the synced color changed. */
    @Override
    public void onDataPacket(final Connection connection, final ClientboundBlockEntityDataPacket packet) {
        // The color is captured before the packet is applied, because applying it overwrites
        // machineColor. An untinted casing's tag is empty and arrives as null: loading an empty tag
        // clears the color.
        final Integer previousColor = machineColor;
        m_142466_(Objects.requireNonNullElseGet(packet.m_131708_(), CompoundTag::new));
        refreshTintIfChanged(previousColor);
    }

    private void refreshTintIfChanged(@Nullable final Integer previousColor) {
        // Comparing against the pre-packet color skips the re-render when an update leaves the
        // color unchanged.
        if (f_58857_ != null && f_58857_.f_46443_ && !Objects.equals(previousColor, machineColor)) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2); // clients only
        }
    }

}
