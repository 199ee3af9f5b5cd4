package com.brinetec.modularmachinery;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ModLoadTest {
    @Test
    void startRegistersTheMachineRecipeType() {
        TestGame.server();
        assertTrue(ModList.get().isLoaded("modular_machinery_reborn"));
        assertTrue(ForgeRegistries.RECIPE_TYPES.containsKey(new ResourceLocation("modular_machinery_reborn", "machine")));
        assertTrue(ForgeRegistries.RECIPE_SERIALIZERS.containsKey(new ResourceLocation("modular_machinery_reborn", "machine")));
    }
}
