/*
 * The gas side of an ME bus as the rest of the mod sees it, free of Mekanism types: nine tanks read
 * as Entry values, sixteen stocking marks, NBT save and load, and a tick that trades with a
 * Network (the ME grid's gas storage). The Mekanism-backed implementation is MeGasTanks; the
 * Network comes from AppMekGasBridge when Applied Mekanistics is loaded.
 */
package com.brinetec.modularmachinery.block;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface MeGasStorage {

    /** A gas and an amount in mB, with its display name and tint, for screens and packets. */
    record Entry(ResourceLocation id, long amount, Component name, int color) {
    }

    /** The ME network's gas storage; both calls return the amount actually moved (0..amount). */
    interface Network {
        long insert(ResourceLocation gasId, long amount);

        long extract(ResourceLocation gasId, long amount);
    }

    /** The gas held by tank {@code tank}, or null when it is empty or out of range. */
    @Nullable
    Entry contents(int tank);

    /** The stocking mark of config row {@code slot}, or null when the row has no gas mark. */
    @Nullable
    Entry mark(int slot);

    /**
     * Sets (or, with a null id, clears) the gas mark of a row; false when the row or the gas is
     * unknown, in which case nothing changed.
     */
    boolean setMark(int slot, @Nullable ResourceLocation id, int amount);

    /** The first gas a container item holds, or null. */
    @Nullable
    Entry containedGas(ItemStack stack);

    /** The host mod's gas handler object backing this storage. */
    Object handler();

    /**
     * One transfer pass with the network: surplus goes back, marked shortfalls are pulled (only
     * when {@code enabled}). True when any gas moved.
     */
    boolean tick(boolean enabled, Network network);

    CompoundTag save();

    void load(CompoundTag tag);
}
