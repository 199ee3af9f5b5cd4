/*
 * Stand-in for PneumaticCraft's IAirHandlerMachine: the compressed air of a machine, in mL at its
 * volume (pressure in bar = air / volume), with the faces it connects on and the side it leaks from.
 */
package me.desht.pneumaticcraft.api.tileentity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.INBTSerializable;

public interface IAirHandlerMachine extends INBTSerializable<CompoundTag> {
    int getAir();

    void addAir(int amount);

    float getPressure();

    int getVolume();

    int getBaseVolume();

    void setBaseVolume(int volume);

    float getDangerPressure();

    float getCriticalPressure();

    void setConnectedFaces(List<Direction> faces);

    /** The air handlers of the neighbours on the connected faces. */
    List<IAirHandlerMachine> getConnectedAirHandlers(BlockEntity owner);

    /** The side air leaks from each tick, or null for none. */
    void setSideLeaking(@Nullable Direction side);

    void tick(BlockEntity owner);
}
