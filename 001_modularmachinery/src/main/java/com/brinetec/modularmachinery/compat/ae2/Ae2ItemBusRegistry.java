/*
 * Adds deferred block entity type registrations for the ME item bus, pattern provider and pattern
 * mirror, each bound to the blocks passed in. The blocks are resolved through get() only inside
 * the supplier, so their registry objects must be filled before the deferred register runs the
 * supplier. The builder's final call receives null.
 */
package com.brinetec.modularmachinery.compat.ae2;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the AE2-backed block entity types: the ME item bus, the ME pattern provider and
 * the ME pattern mirror.
 */
public final class Ae2ItemBusRegistry {

    private Ae2ItemBusRegistry() {}

    /**
     * Registers the ME item bus block entity type for the input and output bus blocks.
     */
    public static RegistryObject<BlockEntityType<?>> register(
            DeferredRegister<BlockEntityType<?>> register,
            RegistryObject<Block> meInputBus, RegistryObject<Block> meOutputBus) {
        // A single type covers both bus blocks, so input and output buses are both built by the
        // MeItemBusBlockEntity constructor.
        return register.register("me_item_bus",
                () -> BlockEntityType.Builder.m_155273_(MeItemBusBlockEntity::new, meInputBus.get(), meOutputBus.get())
                        .m_58966_(null));
    }

    /**
     * Registers the ME pattern provider block entity type.
     */
    public static RegistryObject<BlockEntityType<?>> registerPatternProvider(
            DeferredRegister<BlockEntityType<?>> register, RegistryObject<Block> meCraftingOutput) {
        RegistryObject<BlockEntityType<MePatternProviderBlockEntity>> type =
                register.register("me_pattern_provider", () -> BlockEntityType.Builder
                        .m_155273_(MePatternProviderBlockEntity::new, meCraftingOutput.get()).m_58966_(null));
        // The double cast widens the specifically typed registry object to the wildcard return
        // type; it changes only the static type.
        return (RegistryObject<BlockEntityType<?>>) (RegistryObject<?>) type;
    }

    /**
     * Registers the ME pattern mirror block entity type.
     */
    public static RegistryObject<BlockEntityType<?>> registerPatternMirror(
            DeferredRegister<BlockEntityType<?>> register, RegistryObject<Block> mePatternMirror) {
        return register.register("me_pattern_mirror", () -> BlockEntityType.Builder
                .m_155273_(MePatternMirrorBlockEntity::new, mePatternMirror.get()).m_58966_(null));
    }
}
