package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.energy.LongEnergyStorage;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/** Common interface for wireless energy hatch tiles. */
public interface WirelessEnergyHatch {
    /** Internal energy buffer. */
    LongEnergyStorage energyStorage();

    /** Called every server tick. */
    void serverTick();

    /** Opens the network screen for the given player. */
    void openNetwork(Player player);

    /** Records the owning player. */
    void setOwner(UUID owner);

    /** The machine-assigned color, or null if none. */
    @Nullable Integer machineColor();

    /** Sets or clears (null) the machine-assigned color. */
    void setMachineColor(@Nullable Integer color);

    /** The color of the linked network. */
    int networkColor();
}
