/*
 * Holds one client-side structure selection together with the dimension it was made in; set
 * replaces both together and clear resets both.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.selection.StructureSelection;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class ClientSelection {

    private static StructureSelection selection = new StructureSelection();

    private static ResourceLocation dimension;

    private ClientSelection() {
    }

    public static void set(ResourceLocation world, List<BlockPos> positions) {
        dimension = world;
        selection = StructureSelection.of(positions);
    }

    public static List<BlockPos> positions(ResourceLocation world) {
        // Yields an empty list when the dimension differs or none has been set, since
        // world.equals(null) is false; world itself must not be null.
        return world.equals(dimension) ? selection.positions() : List.of();
    }

    public static List<BlockPos> positions() {
        return selection.positions();
    }

    public static void clear() {
        dimension = null;
        selection = new StructureSelection();
    }
}
