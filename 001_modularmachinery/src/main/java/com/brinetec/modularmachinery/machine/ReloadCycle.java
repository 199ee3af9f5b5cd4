/*
 * The machine ids of a data-pack reload in progress. MachineLoader's reload listener reads the
 * definition files while every listener prepares and publishes them when it applies; until then
 * other listeners (recipe adapters) ask here, so they judge recipes by the machines the reload
 * will publish rather than by the set it is about to replace.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class ReloadCycle {
    @Nullable
    private static volatile Set<ResourceLocation> staged;

    private ReloadCycle() {}

    /** Whether the machine exists after the reload in progress, or now when none is. */
    public static boolean machineExists(ResourceLocation id) {
        Set<ResourceLocation> pending = staged;
        return pending != null ? pending.contains(id) : MachineRegistry.contains(id);
    }

    static void stage(Set<ResourceLocation> ids) {
        staged = Set.copyOf(ids);
    }

    static void finish() {
        staged = null;
    }
}
