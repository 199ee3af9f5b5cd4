/*
 * Registers the block entity types for the ME pattern provider and ME item bus blocks on a
 * caller-supplied DeferredRegister and returns their handles. The blocks are resolved only inside
 * the registration suppliers, so callers may pass RegistryObjects that are not yet filled.
 */
package com.brinetec.modularmachinery.compat.ae2;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class Ae2ItemBusRegistry {
    private Ae2ItemBusRegistry() {
    }

    /**
     * Binds the pattern provider type to the single block it is given and returns the handle
     * widened to a wildcard type.
     */
    public static RegistryObject<BlockEntityType<?>> registerPatternProvider(
            final DeferredRegister<BlockEntityType<?>> blockEntities,
            final RegistryObject<Block> patternProvider) {
        // The supplier defers patternProvider.get() until the DeferredRegister fires.
        // "me_pattern_provider" becomes the type's registry path.
        RegistryObject<BlockEntityType<MePatternProviderBlockEntity>> type =
                blockEntities.register("me_pattern_provider", () -> BlockEntityType.Builder.m_155273_(
                        MePatternProviderBlockEntity::new,
                        patternProvider.get()
                ).m_58966_(null));
        // Java generics are not covariant, so a direct cast would not compile; going through
        // RegistryObject<?> turns it into an unchecked widening of the same handle.
        return (RegistryObject<BlockEntityType<?>>) (RegistryObject<?>) type;
    }

    public static RegistryObject<BlockEntityType<?>> register(
            final DeferredRegister<BlockEntityType<?>> blockEntities,
            final RegistryObject<Block> meInputBus,
            final RegistryObject<Block> meOutputBus) {
        // One type serves both the input and the output bus blocks, so either block gets an
        // MeItemBusBlockEntity under the path me_item_bus.
        RegistryObject<BlockEntityType<MeItemBusBlockEntity>> type =
                blockEntities.register("me_item_bus", () -> BlockEntityType.Builder.m_155273_(
                        MeItemBusBlockEntity::new,
                        meInputBus.get(), meOutputBus.get()
                ).m_58966_(null));
        return (RegistryObject<BlockEntityType<?>>) (RegistryObject<?>) type;
    }
}
