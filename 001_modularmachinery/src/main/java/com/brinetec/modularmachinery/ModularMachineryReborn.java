/*
 * The mod's main class: Forge constructs it once, and it joins each part of the mod to the mod event
 * bus and the game event bus.
 */
package com.brinetec.modularmachinery;

import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;
import com.mojang.logging.LogUtils;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;

@Mod("modular_machinery_reborn")
public class ModularMachineryReborn {
    public static final Logger LOGGER = LogUtils.getLogger();

    public ModularMachineryReborn() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModRecipeTypes.TYPES.register(modBus);
        ModRecipeSerializers.SERIALIZERS.register(modBus);
    }
}
