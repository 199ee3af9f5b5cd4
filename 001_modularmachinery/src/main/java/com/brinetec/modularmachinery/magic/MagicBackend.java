/*
 * Hooks that a magic hatch backend may override for saving, lifecycle, neighbour updates,
 * capabilities and orb slots, on top of the MagicPort contract.
 */
package com.brinetec.modularmachinery.magic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** Backend of a magic hatch; every hook has a no-op default. */
public interface MagicBackend extends MagicPort {
    default void save(CompoundTag tag) {}

    default void read(CompoundTag tag) {}

    default void neighborChanged() {}

    default void clientTick() {}

    default void tick() {}

    default void load() {}

    default void revive() {}

    default void unload() {}

    default void invalidate() {}

    /** Returns null when the backend exposes no capability. */
    default LazyOptional<?> capability(Capability<?> capability) { return null; }

    default boolean acceptsOrb(ItemStack stack) { return false; }

    default int orbCapacity() { return 0; }

    default boolean boundOrb() { return false; }

    /**
     * The default is one empty-named variant, so a backend that does not override this still
     * reports one variant.
     */
    default String[] variants() { return new String[] { "" }; }
}
