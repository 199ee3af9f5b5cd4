/*
 * Connects the mod's machines to JEI. Category registration builds one group per machine id,
 * combining client-loaded machine definitions with the machine ids named by loaded recipes. Recipe
 * and catalyst registration then reuse those stored groups, so they depend on categories having
 * been registered first. A separate structure-preview category lists every loaded definition. The
 * plugin also registers blueprint subtypes, recipe-editor screen handling and runtime hooks for
 * the preview actions.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.RecipeEditorScreen;
import com.brinetec.modularmachinery.client.preview.PreviewJeiActions;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;
import com.brinetec.modularmachinery.recipe.RecipeOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class ModularMachineryJeiPlugin implements IModPlugin {

    /** JEI recipe types cached per machine id. */
    private static final Map<ResourceLocation, RecipeType<MachineRecipe>> RECIPE_TYPES = new ConcurrentHashMap<>();

    /** Category groups resolved for the current recipe registry snapshot. */
    private List<MachineGroup> groups;

    /**
     * Returns one shared RecipeType per machine id. Categories, recipes and catalysts registered
     * for the same machine therefore share the same instance. The concurrent map keeps this valid
     * if it is called from more than one thread.
     */
    static RecipeType<MachineRecipe> typeFor(ResourceLocation machineId) {
        return RECIPE_TYPES.computeIfAbsent(machineId, id -> new RecipeType<>(id, MachineRecipe.class));
    }

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("modular_machinery_reborn", "jei_plugin");
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        PreviewJeiActions.onRuntimeAvailable(runtime);
    }

    @Override
    public void onRuntimeUnavailable() {
        PreviewJeiActions.onRuntimeUnavailable();
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Blueprint stacks bound to different machines count as distinct JEI entries. Unbound
        // blueprints all share the empty key.
        registration.registerSubtypeInterpreter(
                ModItems.BLUEPRINT.get(),
                (stack, context) -> {
                    ResourceLocation machineId = BlueprintItem.machineOf(stack);
                    return machineId == null ? "" : machineId.toString();
                });
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(RecipeEditorScreen.class, new RecipeEditorGhostHandler());
        // `prepareJeiLayout` runs before the properties are built, so the editor area read below
        // reflects the screen's current layout.
        registration.addGuiScreenHandler(RecipeEditorScreen.class, screen -> {
            screen.prepareJeiLayout();
            return new IGuiProperties() {
                @Override
                public Class<? extends Screen> getScreenClass() {
                    return screen.getClass();
                }

                @Override
                public int getGuiLeft() {
                    // Left edge and width come from the editor area. The top is 0 and the height
                    // is the same value given as the screen height, so JEI treats that whole
                    // column as occupied.
                    return screen.editorArea().m_110085_();
                }

                @Override
                public int getGuiTop() {
                    return 0;
                }

                @Override
                public int getGuiXSize() {
                    return screen.editorArea().m_110090_();
                }

                @Override
                public int getGuiYSize() {
                    return screen.f_96544_;
                }

                @Override
                public int getScreenWidth() {
                    return screen.f_96543_;
                }

                @Override
                public int getScreenHeight() {
                    return screen.f_96544_;
                }
            };
        });
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        // The structure-preview category is always registered, even when there are no machine
        // groups.
        registration.addRecipeCategories(new StructurePreviewCategory(guiHelper));

        // Groups are stored on the instance because `registerRecipes` and
        // `registerRecipeCatalysts` read them later. When they are null, those methods register
        // only preview entries.
        groups = collectGroups();
        for (MachineGroup group : groups) {
            registration.addRecipeCategories(
                    new MachineRecipeCategory(guiHelper, group.id(), group.machine(), group.recipes()));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Without a client level there is nothing to register. The preview definitions are skipped
        // as well.
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        // Snapshot of the client definitions. JEI is only given them when the list is non-empty.
        List<MachineDefinition> definitions = List.copyOf(MachineRegistry.clientAll());
        if (!definitions.isEmpty()) {
            registration.addRecipes(StructurePreviewCategory.TYPE, definitions);
        }
        // Machine groups without recipes still get a category and catalysts, but no recipe list is
        // added for them.
        if (groups == null) {
            return;
        }
        for (MachineGroup group : groups) {
            if (!group.recipes().isEmpty()) {
                registration.addRecipes(typeFor(group.id()), group.recipes());
            }
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Every controller item and the blank blueprint are catalysts for structure previews.
        for (var controller : ModBlocks.controllerItems()) {
            registration.addRecipeCatalyst(new ItemStack(controller.get()), StructurePreviewCategory.TYPE);
        }
        registration.addRecipeCatalyst(new ItemStack(ModItems.BLUEPRINT.get()), StructurePreviewCategory.TYPE);
        if (groups == null) {
            return;
        }
        // Each machine's category gets its own controller item and a blueprint bound to that
        // machine id. This includes ids that appear only in recipes and have no definition.
        for (MachineGroup group : groups) {
            RecipeType<MachineRecipe> type = typeFor(group.id());
            registration.addRecipeCatalyst(new ItemStack(ModBlocks.controllerItemFor(group.id())), type);
            registration.addRecipeCatalyst(
                    BlueprintItem.forMachine(ModItems.BLUEPRINT.get(), group.id()), type);
        }
    }

    /** Merges every client-loaded definition with the machine ids declared by recipes. */
    private static List<MachineGroup> collectGroups() {
        // Insertion-ordered so categories follow registry order. If an id repeats, the later
        // definition replaces the earlier one but keeps its position.
        Map<ResourceLocation, MachineDefinition> definitions = new LinkedHashMap<>();
        for (MachineDefinition machine : MachineRegistry.clientAll()) {
            definitions.put(machine.id(), machine);
        }
        Map<ResourceLocation, List<MachineRecipe>> byMachine = new LinkedHashMap<>();
        // A recipe naming several machines is added to the list of each of them.
        for (MachineRecipe recipe : machineRecipes()) {
            for (ResourceLocation machineId : recipe.machineIds()) {
                byMachine.computeIfAbsent(machineId, id -> new ArrayList<>()).add(recipe);
            }
        }
        List<MachineGroup> groups = new ArrayList<>(definitions.size() + byMachine.size());
        // Groups with definitions come first, with their recipes or an empty list. Ids known only
        // from recipes are appended afterwards with a null machine. The copied lists keep groups
        // independent of the working maps.
        for (Map.Entry<ResourceLocation, MachineDefinition> entry : definitions.entrySet()) {
            groups.add(new MachineGroup(
                    entry.getKey(),
                    entry.getValue(),
                    List.copyOf(byMachine.getOrDefault(entry.getKey(), List.of()))));
        }
        for (Map.Entry<ResourceLocation, List<MachineRecipe>> entry : byMachine.entrySet()) {
            if (!definitions.containsKey(entry.getKey())) {
                groups.add(new MachineGroup(entry.getKey(), null, List.copyOf(entry.getValue())));
            }
        }
        return groups;
    }

    private static List<MachineRecipe> machineRecipes() {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return List.of();
        }
        // Returns an empty list when no level is loaded. Otherwise the machine recipes are passed
        // through RecipeOrder.sorted, so each group's recipes keep that ordering.
        return RecipeOrder.sorted(
                level.m_7465_()
                        .m_44013_(ModRecipeTypes.MACHINE.get()));
    }

    /**
     * Machine is null when the id comes only from recipes.
     */
    private record MachineGroup(
            ResourceLocation id, MachineDefinition machine, List<MachineRecipe> recipes) {}
}
