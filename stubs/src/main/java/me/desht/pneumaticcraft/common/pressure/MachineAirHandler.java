/*
 * Stand-in for PneumaticCraft's MachineAirHandler: a machine's air handler. Each tick it leaks through
 * its leaking side, in proportion to its pressure (vacuum draws air in the same way).
 */
package me.desht.pneumaticcraft.common.pressure;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MachineAirHandler implements IAirHandlerMachine {
    private static final float DANGER_PRESSURE = 20f;
    private static final float CRITICAL_PRESSURE = 25f;
    private int baseVolume;
    private int air;
    private List<Direction> connectedFaces = List.of();
    @Nullable private Direction sideLeaking;

    /** A tier-two handler of the given volume. */
    public MachineAirHandler(int volume) {
        this.baseVolume = volume;
    }

    @Override public int getAir() { return air; }

    @Override public void addAir(int amount) { air += amount; }

    @Override public float getPressure() { return (float) air / getVolume(); }

    /**
     * Always the base volume here; PneumaticCraft adds the extra volume of installed volume
     * upgrades.
     */
    @Override public int getVolume() { return baseVolume; }

    @Override public int getBaseVolume() { return baseVolume; }

    @Override public void setBaseVolume(int volume) { baseVolume = volume; }

    @Override public float getDangerPressure() { return DANGER_PRESSURE; }

    @Override public float getCriticalPressure() { return CRITICAL_PRESSURE; }

    @Override public void setConnectedFaces(List<Direction> faces) { connectedFaces = List.copyOf(faces); }

    @Override
    public List<IAirHandlerMachine> getConnectedAirHandlers(BlockEntity owner) {
        List<IAirHandlerMachine> handlers = new ArrayList<>();
        for (Direction face : connectedFaces) {
            BlockEntity neighbour = owner.m_58904_().m_7702_(owner.m_58899_().m_121945_(face));
            if (neighbour != null) {
                neighbour.getCapability(PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY, face.m_122424_()).ifPresent(handlers::add);
            }
        }
        return handlers;
    }

    @Override public void setSideLeaking(@Nullable Direction side) { sideLeaking = side; }

    @Override
    public void tick(BlockEntity owner) {
        // This tick only leaks. PneumaticCraft's handler also moves air to connected neighbours on
        // each server tick and makes the machine explode when it is over-pressurised.
        if (sideLeaking != null && air != 0 && !owner.m_58904_().f_46443_) {
            int leak = (int) Math.signum(air) * Math.min(Math.abs(air), Math.max(1, (int) (Math.abs(getPressure()) * 100)));
            air -= leak;
        }
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Air", air);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        air = tag.m_128451_("Air");
    }
}
