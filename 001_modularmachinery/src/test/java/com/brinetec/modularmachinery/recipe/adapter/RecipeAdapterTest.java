/*
 * Checks the machine recipes the server generated from adapter declarations in the test data pack,
 * all of them attached to the t6_adapted machine. One test finds the recipe made from a smelting
 * recipe with a stick input and checks that the adapter's modifiers are already applied to its
 * time and amounts. The other checks copies of t6_machine's recipes. Both tests only read the
 * loaded recipes of TestGame's shared server.
 */
package com.brinetec.modularmachinery.recipe.adapter;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.recipe.EnergyRequirement;
import com.brinetec.modularmachinery.recipe.ItemRequirement;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Adapter declarations in a data pack, expanded when the server loads its data. */
class RecipeAdapterTest {
    private static final ResourceLocation ADAPTED = new ResourceLocation("modular_machinery_reborn", "t6_adapted");

    private static List<MachineRecipe> machineRecipes() {
        return TestGame.server().m_129894_().m_44013_(ModRecipeTypes.MACHINE.get());
    }

    private static List<MachineRecipe> adapted() {
        // Keeps only recipes whose machine list includes t6_adapted.
        return machineRecipes().stream().filter(r -> r.belongsTo(ADAPTED)).toList();
    }

    private static Item item(String path) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", path));
    }

    @Test
    void furnaceAdapterTurnsSmeltingRecipesIntoMachineRecipesWithModifiersBakedIn() {
        MachineRecipe stick = adapted().stream()
                .filter(r -> r.requirements().get(0) instanceof ItemRequirement in && in.ingredient() != null && in.ingredient().test(new ItemStack(item("stick"))))
                .findFirst().orElseThrow(() -> new AssertionError("no machine recipe from mmtest6:smelt_stick: " + adapted()));
        // Generated recipes get ids whose path starts with adapter/.
        assertTrue(stick.m_6423_().m_135815_().startsWith("adapter/"), stick.m_6423_().toString());
        assertEquals(60, stick.recipeTime()); // 120 base ticks, duration x0.5
        List<?> reqs = stick.requirements();
        // The order is input item, output item, then the energy the adapter adds.
        assertEquals(3, reqs.size(), reqs.toString());
        assertEquals(1, ((ItemRequirement) reqs.get(0)).amount());
        ItemRequirement out = (ItemRequirement) reqs.get(1);
        assertEquals(item("charcoal"), out.outputStack().m_41720_());
        assertEquals(3, out.minAmount()); // 2 smelted + 1 from the modifier
        assertEquals(20, ((EnergyRequirement) reqs.get(2)).energyPerTick());
        assertTrue(machineRecipes().stream().noneMatch(MachineRecipe::isAdapterDeclaration), "declarations stay in the manager");
    }

    @Test
    void dynamicAdapterCopiesAnotherMachinesRecipes() {
        Map<String, MachineRecipe> copies = adapted().stream()
                .filter(r -> r.registryName().contains(".copy."))
                .collect(Collectors.toMap(r -> r.registryName().substring(0, r.registryName().indexOf(".copy.")), Function.identity()));
        assertTrue(copies.keySet().containsAll(List.of("full", "special", "t6/from_config")), copies.keySet().toString());
        MachineRecipe full = copies.get("full");
        MachineRecipe source = machineRecipes().stream().filter(r -> r.m_6423_().toString().equals("mmtest6:full")).findFirst().orElseThrow();
        // The copy belongs only to t6_adapted, not to the source machine.
        assertEquals(List.of(ADAPTED), full.machineIds());
        assertEquals(source.recipeTime(), full.recipeTime());
        assertEquals(source.requirements().size(), full.requirements().size());
        assertEquals(40, ((EnergyRequirement) full.requirements().get(2)).energyPerTick()); // 20 x2
        // The selector tag carries over unchanged even though the amounts are modified.
        assertEquals("left", full.requirements().get(0).selectorTag());
        assertEquals(3, copies.get("special").requirements().size());
    }
}
