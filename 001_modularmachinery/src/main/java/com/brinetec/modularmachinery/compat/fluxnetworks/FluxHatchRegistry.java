/*
 * Registers and constructs the input and output variants of the wireless flux hatch block entity.
 * One boolean picks both the registry name and the subclass constructor, so each registered type
 * always builds its matching subclass. create lets block code instantiate the same variant
 * directly.
 */
package com.brinetec.modularmachinery.compat.fluxnetworks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class FluxHatchRegistry {
    private FluxHatchRegistry() {}

    public static RegistryObject<BlockEntityType<?>> register(DeferredRegister<BlockEntityType<?>> registry,
                                                              RegistryObject<Block> block, boolean input) {
        // The supplier defers block.get() until the deferred register fires, by which point the
        // block must already be registered.
        return registry.register(input ? "wireless_energy_input" : "wireless_energy_output",
                () -> BlockEntityType.Builder.m_155273_(input ? WirelessFluxHatchBlockEntity.Input::new
                        : WirelessFluxHatchBlockEntity.Output::new, block.get()).m_58966_(null));
    }

    public static BlockEntity create(BlockPos pos, BlockState state, boolean input) {
        return input ? new WirelessFluxHatchBlockEntity.Input(pos, state)
                : new WirelessFluxHatchBlockEntity.Output(pos, state);
    }
}
