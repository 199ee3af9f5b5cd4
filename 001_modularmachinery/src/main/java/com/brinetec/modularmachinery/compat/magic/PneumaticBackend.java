/*
 * Wraps a PneumaticCraft machine air handler and drives it entirely through reflective calls. The
 * constructor builds the handler through the registry's factory, using MagicConfig.airVolume().
 * The hatch forwards its lifecycle here: load and revive mark all faces connected, tick runs the
 * handler and flags the hatch changed when air moved, clientTick only runs the handler, and save
 * and read round-trip the handler's NBT together with its base volume. Recipe ports use access,
 * which moves whole units of air between minus the volume and the volume times the danger
 * pressure. It can also snapshot the NBT and volume to check or roll back a planned change.
 */
package com.brinetec.modularmachinery.compat.magic;

import com.brinetec.modularmachinery.magic.MagicBackend;
import com.brinetec.modularmachinery.magic.MagicConfig;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;
import com.brinetec.modularmachinery.magic.MagicPort;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * PneumaticCraft compatibility: the hatch holds a tier-two machine air handler, created and
 * accessed through reflection and exposed via {@code AIR_HANDLER_MACHINE_CAPABILITY}.
 */
public final class PneumaticBackend implements MagicBackend {
    private final MagicHatchBlockEntity hatch;
    /**
     * This interface class is the reflection target for all of the handler calls below.
     */
    private final Class<?> api = ApiReflection.type("me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine");
    private final Object handler;
    private final Capability<?> capability = (Capability<?>) ApiReflection.field(
            ApiReflection.type("me.desht.pneumaticcraft.api.PNCCapabilities"), "AIR_HANDLER_MACHINE_CAPABILITY");
    private LazyOptional<Object> view;
    private boolean valid = true;

    public PneumaticBackend(final MagicHatchBlockEntity hatch) {
        this.hatch = hatch;
        final Class<?> registry = ApiReflection.type("me.desht.pneumaticcraft.api.PneumaticRegistry");
        final Object interfaceApi = ApiReflection.call(registry, null, "getInstance", new Class<?>[0]);
        final Object factory = ApiReflection.call(ApiReflection.type(
                "me.desht.pneumaticcraft.api.PneumaticRegistry$IPneumaticCraftInterface"), interfaceApi,
                "getAirHandlerMachineFactory", new Class<?>[0]);
        // The handler is built once per backend with its volume taken from config; read sets the
        // base volume again later.
        handler = ApiReflection.call(ApiReflection.type(
                "me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachineFactory"), factory,
                "createTierTwoAirHandler", new Class<?>[] {int.class}, MagicConfig.airVolume());
        // view hands the same handler to every matching capability query until invalidate is
        // called.
        view = LazyOptional.of(() -> handler);
    }

    @Override
    public MagicFamily family() { return MagicFamily.AIR; }
    @Override
    public boolean input() { return hatch.input(); }
    public Object airHandler() { return handler; }
    /**
     * Each of these getters makes a reflective call every time and converts the returned Number to
     * a double.
     */
    public double air() { return ((Number) ApiReflection.call(api, handler, "getAir", new Class<?>[0])).doubleValue(); }
    public double volume() { return ((Number) ApiReflection.call(api, handler, "getVolume", new Class<?>[0])).doubleValue(); }
    public double pressure() { return ((Number) ApiReflection.call(api, handler, "getPressure", new Class<?>[0])).doubleValue(); }
    public double dangerPressure() { return ((Number) ApiReflection.call(api, handler, "getDangerPressure", new Class<?>[0])).doubleValue(); }
    public double criticalPressure() { return ((Number) ApiReflection.call(api, handler, "getCriticalPressure", new Class<?>[0])).doubleValue(); }

    @Override
    public LazyOptional<?> capability(final Capability<?> queried) { return queried == capability ? view : null; }

    /** Marks every face as connected. */
    @Override
    public void neighborChanged() {
        // Passing every Direction marks all six sides as connected, whatever neighbours are
        // actually there.
        ApiReflection.call(api, handler, "setConnectedFaces", new Class<?>[] {List.class}, List.of(Direction.values()));
    }

    @Override
    public void load() { neighborChanged(); }

    @Override
    public void tick() {
        // Air is read before both the leak setup and the tick, so the comparison afterwards
        // catches a change from either.
        final double before = air();

        if (!input()) {
            // Output hatches leak upward while no air handler is connected.
            List<?> connected = (List<?>) ApiReflection.call(api, handler, "getConnectedAirHandlers",
                    new Class<?>[] {BlockEntity.class}, hatch);
            // UP is passed only while getConnectedAirHandlers returns an empty list; once a
            // neighbour is found, null is passed instead.
            ApiReflection.call(api, handler, "setSideLeaking", new Class<?>[] {Direction.class},
                    connected.isEmpty() ? Direction.UP : null);
        }

        ApiReflection.call(api, handler, "tick", new Class<?>[] {BlockEntity.class}, hatch);
        // This is an exact double comparison, so any difference at all marks the hatch changed.
        if (before != air()) hatch.changed();
    }

    @Override
    public void clientTick() {
        // Runs the handler without the leak setup or the change notification that tick adds.
        ApiReflection.call(api, handler, "tick", new Class<?>[] {BlockEntity.class}, hatch);
    }

    private CompoundTag data() {
        return ((CompoundTag) ApiReflection.call(handler, "serializeNBT", new Class<?>[0])).m_6426_();
    }

    private void restore(final CompoundTag data) {
        ApiReflection.call(handler, "deserializeNBT", new Class<?>[] {CompoundTag.class}, data.m_6426_());
    }

    @Override
    public void save(final CompoundTag tag) {
        tag.m_128365_("pneumatic", data());
        // The base volume is saved beside the NBT so that read can set it again.
        tag.m_128405_("pneumaticVolume", ((Number) ApiReflection.call(api, handler, "getBaseVolume", new Class<?>[0])).intValue());
    }

    @Override
    public void read(final CompoundTag tag) {
        // If the "pneumatic" key is missing, the handler's NBT is left as it is.
        if (tag.m_128441_("pneumatic")) restore(tag.m_128469_("pneumatic"));

        // Every read resets the base volume to the config value. Only when f_46443_ is set is the
        // saved value used instead, clamped to [1, 1,000,000]; for example, a saved 0 becomes 1
        // and a saved 2,000,000 becomes 1,000,000.
        int base = MagicConfig.airVolume();
        if (hatch.m_58904_() != null && hatch.m_58904_().f_46443_ && tag.m_128441_("pneumaticVolume"))
            base = Math.max(1, Math.min(1_000_000, tag.m_128451_("pneumaticVolume")));

        ApiReflection.call(api, handler, "setBaseVolume", new Class<?>[] {int.class}, base);
    }

    @Override
    public void invalidate() { valid = false; view.invalidate(); }
    @Override
    public void revive() { valid = true; view = LazyOptional.of(() -> handler); neighborChanged(); }

    /**
     * Pairs the handler's NBT with the volume at that moment, so unchanged can detect a change in
     * either.
     */
    private record State(CompoundTag data, double volume) {}

    @Override
    public MagicPort.Access access(final String variant) {
        if (!variant.isEmpty()) return null;
        return new MagicPort.Access() {
            // The identity is the handler itself, not this backend.
            @Override
            public Object identity() { return handler; }
            @Override
            public double amount() { return air(); }
            @Override
            public double volume() { return PneumaticBackend.this.volume(); }
            // This lower bound lets a negative move reduce amount() down to minus the volume.
            @Override
            public double minimum() { return -volume(); }
            // The bound is the volume times the danger pressure, floored and capped at
            // Integer.MAX_VALUE so the int cast in move cannot overflow. Example: volume 5000 and
            // danger pressure 4.9 give 24500.
            @Override
            public double maximum() { return Math.min(Integer.MAX_VALUE, Math.floor(volume() * dangerPressure())); }
            // Movement is allowed only while not invalidated, while the hatch is not m_58901_, and
            // while a level is present without f_46443_.
            @Override
            public boolean valid() { return PneumaticBackend.this.valid && !hatch.m_58901_() && hatch.m_58904_() != null && !hatch.m_58904_().f_46443_; }

            /** Moves whole units of air only; the real change is returned when not simulating. */
            @Override
            public double move(final double requested, final boolean simulate) {
                // Only integral, finite requests pass, which matches the int parameter of addAir;
                // anything fractional moves nothing.
                if (!valid() || !Double.isFinite(requested) || requested != Math.rint(requested)) return 0;
                // Example: volume 1000, danger pressure 5 and air 4800 make move(500) clamp to 200
                // and move(-7000) clamp to -5800.
                final double moved = requested >= 0
                        ? Math.min(requested, Math.max(0, maximum() - amount()))
                        : -Math.min(-requested, Math.max(0, amount() - minimum()));
                if (moved == 0) return 0;
                if (!simulate) {
                    final double before = air();
                    ApiReflection.call(api, handler, "addAir", new Class<?>[] {int.class}, (int) moved);
                    hatch.changed();
                    // Returns the measured change in air rather than moved, so the caller sees
                    // what the handler actually applied.
                    return air() - before;
                }
                return moved;
            }

            @Override
            public Object snapshot() { return new State(data(), volume()); }
            @Override
            public boolean unchanged(final Object snapshot) {
                final State before = (State) snapshot;
                // Counts as unchanged only while still valid, and only if both the volume and the
                // serialized NBT equal the snapshot.
                return valid() && volume() == before.volume() && data().equals(before.data);
            }
            @Override
            public void restore(final Object snapshot) {
                // Only the NBT is rolled back, not the volume, and the hatch is flagged changed in
                // every case.
                PneumaticBackend.this.restore(((State) snapshot).data);
                hatch.changed();
            }
        };
    }
}
