package com.brinetec.modularmachinery.client.geo;

import com.brinetec.modularmachinery.block.ModBlocks;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

/**
 * Wires the geo-model {@link MachineControllerGeoRenderer} to the controller block entity.
 */
public final class GeoRenderers {

    private GeoRenderers() {}

    /**
     * Every controller block entity gets this renderer; machines without a geo model are filtered
     * out inside its render method.
     */
    public static void register() {
        BlockEntityRenderers.m_173590_(
                ModBlocks.MACHINE_CONTROLLER_ENTITY.get(),
                ctx -> new MachineControllerGeoRenderer());
    }
}
