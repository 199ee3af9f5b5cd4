/*
 * Starts the shared test game and checks that the mod and its machine recipe type and serializer
 * are registered. A second test loads NoPackMetaMod through StandInModLoader and then calls the
 * server with an empty list. After that, the mod's casing loot table must still be found, and the
 * mod's pack must be the only "mod:" pack.
 */
package com.brinetec.modularmachinery;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModLoadTest {
    @Test
    void startRegistersTheMachineRecipeType() {
        TestGame.server();
        assertTrue(ModList.get().isLoaded("modular_machinery_reborn"));
        assertTrue(ForgeRegistries.RECIPE_TYPES.containsKey(new ResourceLocation("modular_machinery_reborn", "machine")));
        assertTrue(ForgeRegistries.RECIPE_SERIALIZERS.containsKey(new ResourceLocation("modular_machinery_reborn", "machine")));
    }

    /** A mod whose file, the test classes folder, has no pack.mcmeta. */
    @Mod("mm_test_no_pack_meta")
    public static final class NoPackMetaMod {
    }

    @Test
    void theModsFileIsServedThroughItsPackAndAModFileWithoutPackMetadataIsLeftOut() {
        MinecraftServer server = TestGame.server();
        // NoPackMetaMod's file is the test classes folder, which has no pack.mcmeta, so it must
        // add no pack of its own after this load.
        StandInModLoader.load(Dist.CLIENT, TestGame.gameDir(), NoPackMetaMod.class);
        server.m_129861_(List.of());
        // The block loot table for the casing must not be the same object as the
        // LootTable.f_79105_ constant.
        assertNotSame(LootTable.f_79105_, server.m_278653_().m_278676_(new ResourceLocation("modular_machinery_reborn", "blocks/casing")));
        // The filter keeps only pack ids starting with "mod:", so other packs don't count; exactly
        // one is expected, the mod's own.
        assertEquals(List.of("mod:modular_machinery_reborn"), server.m_177941_().m_7536_().map(PackResources::m_5542_)
                .filter(id -> id.startsWith("mod:")).toList());
    }
}
