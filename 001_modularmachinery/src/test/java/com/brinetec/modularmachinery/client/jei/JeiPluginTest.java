/*
 * Tests the JEI plugin by standing in for JEI itself. FakeJei implements the registration and
 * helper interfaces and records each category, recipe list and catalyst the plugin hands it, plus
 * the blueprint subtype interpreter. FakeLayout records each slot a category fills as role plus
 * ingredient text. The first test runs the four registrations in JEI's order on one FakeJei, then
 * checks the press category, its structure preview and blueprint subtypes. The other two tests
 * check that tank gauges draw no text, and drive the plugin's GUI handlers against an open recipe
 * editor screen.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.compat.mekanism.GasRequirement;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.machine.TdMachines;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasBuilder;
import mekanism.api.chemical.gas.GasStack;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IIngredientConsumer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.gui.handlers.IGuiScreenHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import com.brinetec.modularmachinery.authoring.RecipeEditorService;
import com.brinetec.modularmachinery.client.RecipeEditorScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static org.junit.jupiter.api.Assertions.*;

/** The JEI plugin, with the test playing JEI: it finds the plugin by its annotation and calls its registrations in JEI's order. */
class JeiPluginTest {
    /**
     * Test machine id that selects the category, its recipe list, its catalysts and the bound
     * blueprint below.
     */
    private static final ResourceLocation PRESS = TdMachines.PRESS;

    @Test
    @SuppressWarnings("unchecked")
    void jeiShowsEachMachinesRecipesWithCatalystsItsStructurePreviewAndBlueprintSubtypes() throws ReflectiveOperationException {
        // The client is kept so a GuiGraphics can be built from it for the draw check further
        // down.
        Minecraft mc = TdMachines.client(MachineSite.player("td_jei_viewer", 0f));
        // Checking the annotation and then constructing reflectively through the no-argument
        // constructor mirrors how the class comment says JEI finds and creates the plugin.
        assertTrue(ModularMachineryJeiPlugin.class.isAnnotationPresent(JeiPlugin.class));
        IModPlugin plugin = ModularMachineryJeiPlugin.class.getDeclaredConstructor().newInstance();
        FakeJei jei = new FakeJei();
        // The same FakeJei receives all four calls, so its lists and maps build up across them in
        // this order: subtypes, categories, recipes, catalysts.
        plugin.registerItemSubtypes(jei);
        plugin.registerCategories(jei);
        plugin.registerRecipes(jei);
        plugin.registerRecipeCatalysts(jei);

        // The machine's category: its recipe, its catalysts, the recipe's slots and text.
        IRecipeCategory<MachineRecipe> category = (IRecipeCategory<MachineRecipe>) jei.categories.stream()
                .filter(c -> c.getRecipeType().getUid().equals(PRESS)).findFirst().orElseThrow();
        // The title is compared as resolved text, so it must come out as "TD Press".
        assertEquals("TD Press", category.getTitle().getString());
        RecipeType<MachineRecipe> type = category.getRecipeType();
        // The map is keyed by the RecipeType taken from the category, so this lookup only succeeds
        // if the plugin passes an equal type to addRecipes.
        List<MachineRecipe> recipes = (List<MachineRecipe>) jei.recipes.get(type);
        // Exactly one recipe is registered for the press, press_gold.
        assertEquals(List.of(new ResourceLocation("mmtestd", "press_gold")), recipes.stream().map(MachineRecipe::m_6423_).toList());
        // Catalysts keep the plugin's call order: first the controller item, then a blueprint
        // bound to the press.
        List<ItemStack> catalysts = jei.catalysts.get(type);
        assertEquals(item("modular_machinery_reborn:td_press_controller"), catalysts.get(0).m_41720_());
        assertEquals(PRESS, BlueprintItem.machineOf(catalysts.get(1)));

        MachineRecipe recipe = recipes.get(0);
        FakeLayout layout = new FakeLayout();
        // The focus group is null; the layout records one "ROLE id" string per ingredient, visible
        // or not, so any extra slot would break the exact list below.
        category.setRecipe(layout, recipe, null);
        assertEquals(List.of("INPUT minecraft:raw_gold", "OUTPUT minecraft:gold_ingot"), layout.slots);
        // A fresh GuiGraphics whose drawnText collects every string drawn through it.
        GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        category.draw(recipe, null, graphics, 0, 0);
        // The recipe time of 40 must appear among the drawn strings, and the failure message
        // prints everything that was drawn.
        assertTrue(graphics.drawnText().contains(MachineRecipeText.recipeTime(40).getString()), graphics.drawnText().toString());

        // The structure preview lists the machine, its parts as inputs and its controller as output.
        IRecipeCategory<MachineDefinition> preview = (IRecipeCategory<MachineDefinition>) jei.categories.stream()
                .filter(c -> c.getRecipeType().equals(StructurePreviewCategory.TYPE)).findFirst().orElseThrow();
        // The preview category is found by its shared TYPE, and the press definition is picked by
        // id from the definitions registered under that type.
        MachineDefinition press = ((List<MachineDefinition>) jei.recipes.get(StructurePreviewCategory.TYPE)).stream()
                .filter(d -> d.id().equals(PRESS)).findFirst().orElseThrow();
        FakeLayout parts = new FakeLayout();
        preview.setRecipe(parts, press, null);
        // The item input hatch must appear among the preview's inputs, and the press controller
        // among its outputs.
        assertTrue(parts.slots.stream().anyMatch(s -> s.startsWith("INPUT modular_machinery_reborn:item_input_hatch")), parts.slots.toString());
        assertTrue(parts.slots.contains("OUTPUT modular_machinery_reborn:td_press_controller"), parts.slots.toString());
        // The blueprint item is registered as a catalyst of the structure preview.
        assertTrue(jei.catalysts.get(StructurePreviewCategory.TYPE).stream().anyMatch(s -> s.m_41720_() == ModItems.BLUEPRINT.get()));

        // Blueprints bound to different machines are different JEI entries.
        assertEquals(PRESS.toString(), jei.blueprints.apply(BlueprintItem.forMachine(ModItems.BLUEPRINT.get(), PRESS), UidContext.Ingredient));
        // An unbound blueprint gives the empty string, so every unbound blueprint shares one
        // subtype.
        assertEquals("", jei.blueprints.apply(new ItemStack(ModItems.BLUEPRINT.get()), UidContext.Ingredient));
    }

    @Test
    void gasAndMagicTanksDrawTheirGaugeFromTheBlockAtlasInsteadOfTheirText() {
        Minecraft mc = TestGame.client();
        // Both requirement kinds go through the same GasTankDrawable; the amounts are only there
        // to make valid requirements.
        for (MachineRequirement tank : List.of(new GasRequirement(IOType.INPUT, new GasStack(new Gas(GasBuilder.builder()), 1), 100, 1f, false),
                new MagicRequirement(IOType.INPUT, MagicFamily.EMBER, 300, "", 0, 0, false))) {
            // A new GuiGraphics for each tank keeps one tank's drawn text out of the other's
            // check.
            GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            new GasTankDrawable(tank).draw(graphics, 0, 0);
            // No text may be drawn at all; describe() names the failing tank in the message.
            assertEquals(List.of(), graphics.drawnText(), tank.describe());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void itemsDraggedFromJeiLandInTheRecipeEditorAndJeiKeepsOutOfItsColumn() {
        ServerPlayer author = MachineSite.player("td_jei_author", 0f);
        author.m_150110_().f_35937_ = true;
        MachineSite.server().m_6846_().m_5749_(author.m_36316_());
        Minecraft mc = TdMachines.client(author);
        // The editor opens on the server for the press; a client tick is needed before the field
        // checked below holds the RecipeEditorScreen.
        RecipeEditorService.open(author, PRESS.toString());
        mc.runTick();
        RecipeEditorScreen screen = assertInstanceOf(RecipeEditorScreen.class, mc.f_91080_);
        // Both handler kinds go into one list in registration order, so index 0 must be the ghost
        // handler and index 1 the screen handler.
        List<Object> handlers = new ArrayList<>();
        new ModularMachineryJeiPlugin().registerGuiHandlers(new IGuiHandlerRegistration() {
            @Override public <T extends Screen> void addGuiScreenHandler(Class<T> type, IGuiScreenHandler<T> handler) { handlers.add(handler); }
            @Override public <T extends Screen> void addGhostIngredientHandler(Class<T> type, IGhostIngredientHandler<T> handler) { handlers.add(handler); }
        });
        try {
            // The properties must report the editor area's left edge and width and the screen's
            // height, marking the column JEI keeps out of.
            IGuiProperties properties = ((IGuiScreenHandler<RecipeEditorScreen>) handlers.get(1)).apply(screen);
            assertEquals(List.of(screen.editorArea().m_110085_(), screen.editorArea().m_110090_(), screen.f_96544_),
                    List.of(properties.getGuiLeft(), properties.getGuiXSize(), properties.getGuiYSize()));

            ItemStack gold = new ItemStack(item("minecraft:raw_gold"));
            // A minimal typed ingredient wrapping raw gold, with a null type; true is passed as
            // the start flag.
            var targets = ((IGhostIngredientHandler<RecipeEditorScreen>) handlers.get(0)).getTargetsTyped(screen, new ITypedIngredient<ItemStack>() {
                @Override public IIngredientType<ItemStack> getType() { return null; }
                @Override public ItemStack getIngredient() { return gold; }
            }, true);
            assertFalse(targets.isEmpty());
            // Before the drop, every item ghost slot has a negative index, which the message calls
            // an empty draft.
            assertTrue(screen.ghostSlots("item").stream().allMatch(slot -> slot.index() < 0), "an empty draft");
            // Accepting the first target drops the gold, after which an input slot with index 0
            // must exist.
            targets.get(0).accept(gold);
            assertTrue(screen.ghostSlots("item").stream().anyMatch(slot -> slot.input() && slot.index() == 0),
                    "the dropped item became the draft's first input");
        } finally {
            // This runs in finally, so the client is reset even when an assertion fails.
            mc.m_91152_(null);
        }
    }

    /** JEI's registrations and helpers, recording what the plugin registers. */
    private static final class FakeJei implements IRecipeCategoryRegistration, IRecipeRegistration,
            IRecipeCatalystRegistration, ISubtypeRegistration, IJeiHelpers, IGuiHelper {
        /**
         * Categories in the order the plugin registered them.
         */
        final List<IRecipeCategory<?>> categories = new ArrayList<>();
        /**
         * One list per recipe type; a second addRecipes for the same type would replace the first
         * list.
         */
        final Map<RecipeType<?>, List<?>> recipes = new LinkedHashMap<>();
        /**
         * Catalysts build up per type in call order; one call with several types adds the stack to
         * each of them.
         */
        final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
        /**
         * Only the interpreter registered for the blueprint item is kept; interpreters for other
         * items are ignored.
         */
        IIngredientSubtypeInterpreter<ItemStack> blueprints;

        @Override public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) { categories.addAll(List.of(recipeCategories)); }
        @Override public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) { recipes.put(recipeType, list); }
        @Override public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... types) {
            for (RecipeType<?> type : types) catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(ingredient);
        }
        @Override public void registerSubtypeInterpreter(Item item, IIngredientSubtypeInterpreter<ItemStack> interpreter) {
            if (item == ModItems.BLUEPRINT.get()) blueprints = interpreter;
        }
        /**
         * Both helper getters return this same object, so drawables the plugin creates come from
         * the methods below.
         */
        @Override public IJeiHelpers getJeiHelpers() { return this; }
        @Override public IGuiHelper getGuiHelper() { return this; }
        @Override public IFocusFactory getFocusFactory() { return null; }
        @Override public IIngredientManager getIngredientManager() { return null; }
        /**
         * Drawables keep only their size and draw nothing, so categories can size their layout
         * without textures; an item stack drawable is 16 by 16.
         */
        @Override public IDrawable createDrawable(ResourceLocation texture, int u, int v, int width, int height) { return drawable(width, height); }
        @Override public IDrawable createBlankDrawable(int width, int height) { return drawable(width, height); }
        @Override public IDrawable createDrawableItemStack(ItemStack ingredient) { return drawable(16, 16); }

        private static IDrawable drawable(int width, int height) {
            return new IDrawable() {
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public void draw(GuiGraphics graphics, int x, int y) {}
            };
        }
    }

    /** A recipe layout: each slot's role and ingredients, as "ROLE item-id". */
    private static final class FakeLayout implements IRecipeLayoutBuilder {
        final List<String> slots = new ArrayList<>();

        /**
         * Positions are discarded; visible and invisible slots record in the same way.
         */
        @Override public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) { return new Slot(role); }
        @Override public IIngredientConsumer addInvisibleIngredients(RecipeIngredientRole role) { return new Slot(role); }

        private final class Slot implements IRecipeSlotBuilder {
            private final RecipeIngredientRole role;

            Slot(RecipeIngredientRole role) { this.role = role; }

            /**
             * Builder calls that don't add an ingredient return this so chained calls still work,
             * and they record nothing.
             */
            @Override public IRecipeSlotBuilder setSlotName(String name) { return this; }
            @Override public IRecipeSlotBuilder setBackground(IDrawable background, int x, int y) { return this; }
            @Override public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) { return this; }
            @Override public IIngredientConsumer addItemStack(ItemStack stack) {
                // Item stacks are recorded by registry id, for example "INPUT minecraft:raw_gold";
                // other ingredients are recorded by their toString.
                slots.add(role + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
                return this;
            }
            @Override public <I> IIngredientConsumer addIngredient(IIngredientType<I> type, I ingredient) {
                slots.add(role + " " + ingredient);
                return this;
            }
        }
    }
}
