/*
 * Looks up the mod's main creative tab, builds its contents the way the game does, and compares
 * the items shown with every entry of the mod's two item registers. A few named items are
 * spot-checked first, and the count of bound controllers shows the test machines added items of
 * their own. Equal sizes together with containsAll prove each registered item appears exactly once
 * and nothing else does. Items of the legacy register must be absent.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.block.CasingType;
import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.ModBlocks;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreativeTabTest {
    @Test
    void theModsTabListsEveryItemButTheLegacyControllersOnce() {
        TestGame.server();
        // The tab is looked up by the registry id modular_machinery_reborn:main; its title must
        // read Machines.
        CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(new ResourceLocation("modular_machinery_reborn", "main"));
        assertNotNull(tab, "tab registered");
        assertEquals("Machines", tab.m_40786_().getString());

        // Building the contents fails, as in the game, when a stack is given twice.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters());
        List<Item> shown = tab.m_260957_().stream().map(ItemStack::m_41720_).collect(Collectors.toList());

        // Spot checks of the third tier of item input hatches, the plain casing and the blueprint.
        assertTrue(shown.contains(ModBlocks.HATCH_ITEMS.get(HatchKind.ITEM_INPUT).get(2).get()), "a hatch tier");
        assertTrue(shown.contains(ModBlocks.CASING_ITEMS.get(CasingType.PLAIN).get()), "the casing");
        assertTrue(shown.contains(ModItems.BLUEPRINT.get()), "the blueprint");
        // More than two bound controllers shows the test machines added controller items of their
        // own, which the full comparison below must then cover.
        assertTrue(ModBlocks.controllerItems().size() > 2, "test machines have bound controllers");
        List<Item> registered = Stream.concat(ModBlocks.ITEMS.getEntries().stream(), ModItems.ITEMS.getEntries().stream())
                .map(RegistryObject::get).collect(Collectors.toList());
        assertTrue(shown.containsAll(registered), "every item of the mod's registers, bound controllers and hatches of loaded mods too");
        // containsAll plus equal sizes means each item of the two registers is shown once and
        // nothing else is. Legacy controllers are checked absent one by one, with their id as the
        // failure message.
        assertEquals(registered.size(), shown.size());
        ModBlocks.MOC_ITEMS.getEntries().forEach(legacy -> assertFalse(shown.contains(legacy.get()), legacy.getId().toString()));
    }
}
