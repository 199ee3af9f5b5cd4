/*
 * Checks that machine recipe JSON loaded by the test server's recipe manager gives the expected
 * MachineRecipe objects. It also checks that those recipes come back unchanged from the
 * serializer's network form and that broken JSON fails with a message naming the bad field.
 * Further tests cover the priority index, the NBT predicate and modifier arithmetic. Most checks
 * compare a flat text form built by the describe methods, so any changed field shows up as a
 * string difference. All tests share TestGame's one server and the mmtest6 data pack under its
 * game folder. The index test swaps the manager's recipe set and puts it back in a finally block,
 * so later tests still see every recipe.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.TestGame;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Machine recipe JSON as a pack author writes it, loaded by the server's recipe manager. */
class MachineRecipeLoadTest {
    /**
     * Machine id named by the full, special and from_config recipes; the index test expects
     * exactly those three for it.
     */
    private static final ResourceLocation T6_MACHINE = new ResourceLocation("modular_machinery_reborn", "t6_machine");

    /**
     * Fetched again on every call, so a test sees whatever recipe set the manager holds at that
     * moment, including the temporary one the index test installs.
     */
    static RecipeManager manager() {
        return TestGame.server().m_129894_();
    }

    /**
     * Matches on the id's full "namespace:path" text among machine-type recipes only. A missing
     * recipe fails the test with an error naming the id, rather than a bare
     * NoSuchElementException.
     */
    static MachineRecipe loaded(String id) {
        return manager().m_44013_(ModRecipeTypes.MACHINE.get()).stream()
                .filter(r -> r.m_6423_().toString().equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("recipe " + id + " not loaded"));
    }

    /** Sends the recipe through the serializer's network form, as the server does to a client. */
    static MachineRecipe overNetwork(MachineRecipe recipe) {
        // An unpooled heap buffer grows as needed, so writing a large recipe cannot overflow it.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ModRecipeSerializers.MACHINE.get().m_6178_(buf, recipe);
        // The id is not part of the written bytes; it is passed to the reader separately, which is
        // why the original recipe's id is handed over here.
        MachineRecipe read = ModRecipeSerializers.MACHINE.get().m_8005_(recipe.m_6423_(), buf);
        // A reader that skips a written field leaves bytes here. A reader that expects more than
        // was written fails earlier, when the buffer runs out.
        assertEquals(0, buf.readableBytes(), "the reader left bytes unread");
        return read;
    }

    /**
     * Gives one header line of recipe-level fields, then one line per requirement in list order,
     * so requirement order is part of every expected string.
     */
    static String describe(MachineRecipe r) {
        return r.machineIds() + " t=" + r.recipeTime() + " prio=" + r.priority() + " cancel=" + r.cancelIfPerTickFails()
                + " tips=" + r.tooltips() + " par=" + r.maxParallelism() + " cmds=" + commands(r.commands()) + "\n" + r.requirements().stream().map(MachineRecipeLoadTest::describe)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Picks the format by the requirement's concrete class; types not listed here fall back to
     * toString. Only item, fluid and energy lines carry the shared selector-tag and script-options
     * suffix.
     */
    static String describe(MachineRequirement r) {
        String io = r.ioType().name().toLowerCase();
        String shared = " tag=" + r.selectorTag() + " opts=" + r.scriptOptions();
        if (r instanceof ItemRequirement i) {
            // Inputs show the ingredient's matching item ids and the NBT predicate; outputs show
            // the stack's item and its own tag. An output line therefore reads "tag=" twice, e.g.
            // tag={shiny:"yes"} for the stack and then tag=null for the selector.
            String what = i.ioType() == IOType.INPUT
                    ? ids(Arrays.asList(i.ingredient().m_43908_())) + " nbt=" + i.nbt()
                    : ids(List.of(i.outputStack())) + " tag=" + i.outputStack().m_41783_();
            return "item " + io + " " + what + " " + i.minAmount() + ".." + i.maxAmount() + " p=" + i.chance() + shared;
        }
        if (r instanceof FluidRequirement f) {
            return "fluid " + io + " " + ForgeRegistries.FLUIDS.getKey(f.fluidType().getFluid()) + " " + f.amount()
                    + " p=" + f.chance() + " perTick=" + f.perTick() + shared;
        }
        if (r instanceof EnergyRequirement e) {
            return "energy " + io + " " + e.energyPerTick() + shared;
        }
        if (r instanceof CatalystRequirement c) {
            List<String> entries = new ArrayList<>();
            // Each catalyst entry prints as amount, "x", item ids, e.g. 2x[minecraft:redstone].
            for (int i = 0; i < c.entryCount(); i++) entries.add(c.entryAmount(i) + "x" + ids(c.entryStacks(i)));
            return "catalyst " + entries + " p=" + c.chance() + " nbt=" + c.nbt() + " mods=" + c.modifiers()
                    + " tips=" + c.tooltips();
        }
        if (r instanceof IngredientArrayRequirement a) {
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < a.entryCount(); i++) entries.add(a.entryAmount(i) + "x" + ids(a.entryStacks(i)));
            return "array " + entries + " p=" + a.chance() + " nbt=" + a.nbt();
        }
        if (r instanceof InterfaceNumberInputRequirement n) {
            return "interface " + n.interfaceType() + " " + n.minValue() + ".." + n.maxValue();
        }
        return r.toString();
    }

    /**
     * Joins the start, processing and finish phases with no separator, each command as
     * text@interval. For example, [say t6@-1][say tick@20][] is one start command, one processing
     * command and an empty finish phase.
     */
    private static String commands(RecipeCommands commands) {
        return List.of(commands.startCommands(), commands.processingCommands(), commands.finishCommands()).stream()
                .map(phase -> phase.stream().map(c -> c.command() + "@" + c.interval()).toList().toString())
                .collect(Collectors.joining());
    }

    private static String ids(List<ItemStack> stacks) {
        // String.valueOf turns a null registry key into the text "null" instead of throwing.
        return stacks.stream().map(s -> String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_()))).toList().toString();
    }

    @Test
    void recipeWithEveryCoreRequirementLoadsAndCrossesTheNetworkUnchanged() {
        // Expects a single shared string before and after the network trip, so every field
        // describe prints must survive the serializer.
        MachineRecipe recipe = loaded("mmtest6:full");
        String expected = """
                [modular_machinery_reborn:t6_machine] t=40 prio=5 cancel=true tips=[t6.tip] par=4 cmds=[say t6@-1][say tick@20][]
                item input [minecraft:coal] nbt={"level":3} 2..2 p=0.5 tag=left opts={"ignore-output-check":true}
                fluid input minecraft:water 500 p=1.0 perTick=false tag=null opts={}
                energy input 20 tag=null opts={}
                fluid output minecraft:lava 10 p=0.25 perTick=true tag=null opts={}
                item output [minecraft:diamond] tag={shiny:"yes"} 1..3 p=0.75 tag=null opts={}""";
        assertEquals(expected, describe(recipe));
        assertEquals(expected, describe(overNetwork(recipe)));
        // belongsTo is checked separately because describe prints the machine id list but does not
        // exercise membership.
        assertTrue(recipe.belongsTo(T6_MACHINE));
    }

    @Test
    void recipeWithABadFieldIsSkippedWithAMessageNamingTheFieldAndTheRestLoad() throws Exception {
        // The bad recipe is absent, while its siblings in the same pack are present: one failing
        // file does not abort the load.
        assertTrue(manager().m_44043_(new ResourceLocation("mmtest6", "bad_field")).isEmpty());
        assertTrue(manager().m_44043_(new ResourceLocation("mmtest6", "full")).isPresent());
        assertTrue(manager().m_44043_(new ResourceLocation("mmtest6", "special")).isPresent());
        // The same file through the manager's own JSON reader gives the message the load logged.
        JsonObject json = JsonParser.parseString(Files.readString(
                TestGame.gameDir().resolve("data/mmtest6/recipes/bad_field.json"))).getAsJsonObject();
        // Parsed again by hand because the load itself only logs the failure and skips the recipe.
        Exception e = assertThrows(JsonParseException.class,
                () -> RecipeManager.m_44045_(new ResourceLocation("mmtest6", "bad_field"), json));
        // Passing the message as the assertion text shows it in the report when the check fails.
        assertTrue(e.getMessage().contains("'energyPerTick'") && e.getMessage().contains("mmtest6:bad_field"), e.getMessage());
    }

    @Test
    void catalystIngredientArrayAndInterfaceNumberRequirementsKeepTheirOptions() {
        // The catalyst, ingredient-array and interface-number types print without the shared
        // suffix, so only their own options are compared.
        MachineRecipe recipe = loaded("mmtest6:special");
        // A backslash at the end of a text-block line joins it to the next line, so the catalyst's
        // description is one line.
        String expected = """
                [modular_machinery_reborn:t6_machine] t=100 prio=0 cancel=false tips=[] par=2147483647 cmds=[][][]
                catalyst [2x[minecraft:redstone], 1x[minecraft:emerald]] p=0.1 nbt=null \
                mods=[RecipeModifier[target=DURATION, ioTarget=INPUT, value=0.5, operation=MULTIPLY, affectsChance=false]] tips=[t6.catalyst]
                array [3x[minecraft:iron_ingot], 1x[minecraft:gold_ingot]] p=0.5 nbt={"tier":1}
                interface t6_speed 2.0..8.0""";
        assertEquals(expected, describe(recipe));
        assertEquals(expected, describe(overNetwork(recipe)));
    }

    @Test
    void recipeInTheConfigFolderLoadsUnderTheModNamespace() {
        // A recipe file from the config folder gets the mod's namespace and a path kept from its
        // folder, t6/from_config.
        MachineRecipe recipe = loaded("modular_machinery_reborn:t6/from_config");
        assertEquals("[modular_machinery_reborn:t6_machine] t=7 prio=0 cancel=false tips=[] par=2147483647 cmds=[][][]\n"
                + "item output [minecraft:emerald] tag=null 1..1 p=1.0 tag=null opts={}", describe(recipe));
    }

    @Test
    void builderJsonLoadsAsARecipe() {
        // Called only for its side effect of having the server and its registries in place before
        // the builder's item ids are parsed.
        TestGame.server();
        JsonObject json = new MachineRecipeJsonBuilder()
                .machines("t6_machine", "mmtest6:other")
                .time(30).priority(2).cancelIfPerTickFails()
                .itemInput("minecraft:raw_iron", 3)
                .fluidInput("minecraft:water", 100, true)
                .energyInput(50)
                .catalyst("minecraft:redstone", 1, 0.5F).catalystEntry("minecraft:emerald", 2)
                .catalystModifier("speed", "input", 1, 0.5F).catalystTooltip("t6.tip")
                .itemOutput("minecraft:iron_ingot", 1, 2, 0.5F)
                .startCommand("say t6")
                .build(null);
        // The builder's output has no "type", and the static parse picks the serializer from that
        // field.
        json.addProperty("type", "modular_machinery_reborn:machine");
        MachineRecipe recipe = (MachineRecipe) RecipeManager.m_44045_(new ResourceLocation("mmtest6", "built"), json);
        // A bare "t6_machine" resolves to the mod's namespace. With no parallelism given,
        // maxParallelism reads 2147483647 (Integer.MAX_VALUE). The catalyst modifier given as
        // "speed", "input" comes out as a DURATION/INPUT multiply by 0.5.
        assertEquals("""
                [modular_machinery_reborn:t6_machine, mmtest6:other] t=30 prio=2 cancel=true tips=[] par=2147483647 cmds=[say t6@-1][][]
                item input [minecraft:raw_iron] nbt=null 3..3 p=1.0 tag=null opts={}
                fluid input minecraft:water 100 p=1.0 perTick=true tag=null opts={}
                energy input 50 tag=null opts={}
                catalyst [1x[minecraft:redstone], 2x[minecraft:emerald]] p=0.5 nbt=null \
                mods=[RecipeModifier[target=DURATION, ioTarget=INPUT, value=0.5, operation=MULTIPLY, affectsChance=false]] tips=[t6.tip]
                item output [minecraft:iron_ingot] tag=null 1..2 p=0.5 tag=null opts={}""", describe(recipe));
    }

    @Test
    void indexListsAMachinesRecipesByPriorityAndFollowsTheManagersNextLoad() {
        RecipeManager manager = manager();
        List<String> ids = MachineRecipeIndex.forMachine(manager, T6_MACHINE).stream()
                .map(r -> r.m_6423_().toString()).toList();
        // The three t6_machine recipes are ordered by priority: full, at priority 5, sorts after
        // the two priority-0 recipes, whose relative order is not checked.
        assertEquals(3, ids.size(), ids.toString());
        assertEquals("mmtest6:full", ids.get(2), "priority 5 comes after the priority-0 recipes");
        assertTrue(ids.containsAll(List.of("mmtest6:special", "modular_machinery_reborn:t6/from_config")), ids.toString());

        // Copies are taken so the list handed to the manager is not the manager's own view of its
        // recipes.
        List<net.minecraft.world.item.crafting.Recipe<?>> before = new ArrayList<>(manager.m_44051_());
        List<net.minecraft.world.item.crafting.Recipe<?>> next = new ArrayList<>(before);
        next.removeIf(r -> r.m_6423_().toString().equals("mmtest6:full"));
        try {
            manager.m_44024_(next);
            // The index drops to two at once, so it reflects the manager's current contents rather
            // than a result kept from the first call.
            assertEquals(2, MachineRecipeIndex.forMachine(manager, T6_MACHINE).size());
        } finally {
            // Restored even when the assertion fails, so later tests that look up mmtest6:full
            // still find it.
            manager.m_44024_(before);
        }
        assertEquals(3, MachineRecipeIndex.forMachine(manager, T6_MACHINE).size());
    }

    /** Each broken recipe fails at load with a message naming what is wrong. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{'requirements': []}                                                              | names no 'machine'",
            "{'machine': 't6_machine', 'recipeTime': 0}                                        | recipeTime",
            "{'machine': 't6_machine', 'modifiers': []}                                        | 'modifiers'",
            "{'machine': 't6_machine', 'requirements': [{'type': 'item', 'io-type': 'sideways', 'item': 'minecraft:coal'}]} | io-type 'sideways'",
            "{'machine': 't6_machine', 'requirements': [{'type': 't6_nope', 'io-type': 'input'}]} | requirement type 't6_nope'",
            "{'machine': 't6_machine', 'requirements': [{'type': 'item', 'io-type': 'input', 'item': 'minecraft:t6_nothing'}]} | Unknown item 'minecraft:t6_nothing'",
            "{'machine': 't6_machine', 'requirements': [{'type': 'item', 'io-type': 'input', 'item': 'minecraft:coal', 'minAmount': 1, 'maxAmount': 2}]} | minAmount/maxAmount",
            "{'machine': 't6_machine', 'requirements': [{'type': 'catalyst', 'io-type': 'output', 'items': ['minecraft:coal']}]} | catalyst",
            "{'machine': 't6_machine', 'requirements': [{'type': 'ingredient_array_input', 'io-type': 'input', 'items': ['minecraft:coal'], 'amonut': 2}]} | 'amonut'",
            "{'machine': 't6_machine', 'requirements': [{'type': 'interface_number_input', 'io-type': 'input', 'interface': 'x', 'min': 5, 'max': 1}]} | min <= max",
            "{'machine': 't6_machine', 'requirements': [{'type': 'ingredient_array_input', 'io-type': 'input', 'items': [{'item': 'minecraft:coal', 'amount': 0}]}]} | item amount",
            "{'machine': 't6_machine', 'requirements': [{'type': 'item', 'io-type': 'input', 'item': 'minecraft:coal', 'nbt': {'levels': [1, 2.5]}}]} | mixes element types",
    })
    void brokenRecipeFailsNamingTheField(String body, String named) {
        TestGame.server();
        // The CSV cells use single quotes so JSON fits without escaping; they are swapped for
        // double quotes before parsing, so a value cannot itself contain a quote.
        JsonObject json = JsonParser.parseString(body.replace('\'', '"')).getAsJsonObject();
        // Without a "type", the static parse could not pick the machine serializer.
        json.addProperty("type", "modular_machinery_reborn:machine");
        Exception e = assertThrows(JsonParseException.class,
                () -> RecipeManager.m_44045_(new ResourceLocation("mmtest6", "broken"), json));
        assertTrue(e.getMessage().contains(named), e.getMessage());
        // Equal first and last positions mean the recipe id occurs at most once; both are -1 if
        // the id is absent, so this only rules out repeats.
        assertEquals(e.getMessage().indexOf("mmtest6:broken"), e.getMessage().lastIndexOf("mmtest6:broken"), e.getMessage());
    }

    @Test
    void nbtConditionMatchesItemsThatHoldTheTemplate() {
        TestGame.server();
        // The first requirement of mmtest6:full is the coal input with the template {"level":3}.
        NbtPredicate nbt = ((ItemRequirement) loaded("mmtest6:full").requirements().get(0)).nbt();
        CompoundTag exact = new CompoundTag();
        exact.m_128405_("level", 3);
        CompoundTag more = exact.m_6426_();
        // A tag with extra keys still matches: the template only has to be contained in it.
        more.m_128405_("extra", 1);
        CompoundTag asLong = new CompoundTag();
        // A long 3 matches the template's int 3, so numbers are compared by value, not by tag
        // type.
        asLong.m_128365_("level", LongTag.m_128882_(3L));
        CompoundTag other = new CompoundTag();
        other.m_128405_("level", 4);
        assertTrue(nbt.matches(exact));
        assertTrue(nbt.matches(more));
        assertTrue(nbt.matches(asLong));
        assertFalse(nbt.matches(other));
        // The predicate also takes an ItemStack; a freshly made stack carries no tag, so it does
        // not match.
        assertFalse(nbt.matches(new ItemStack(Items.f_42451_)));
    }

    @Test
    void modifiersAddFirstThenMultiplyOnlyTheirTargetAndDirection() {
        // The ITEM/INPUT multiply by 0.5 has affectsChance set, so it applies only to chance
        // values, never to amounts.
        RecipeModifiers modifiers = RecipeModifiers.of(List.of(
                new RecipeModifier(RecipeModifier.Target.ITEM, IOType.INPUT, 2, RecipeModifier.Operation.ADD, false),
                new RecipeModifier(RecipeModifier.Target.ALL, IOType.INPUT, 1.5f, RecipeModifier.Operation.MULTIPLY, false),
                new RecipeModifier(RecipeModifier.Target.ITEM, IOType.OUTPUT, 10, RecipeModifier.Operation.ADD, false),
                new RecipeModifier(RecipeModifier.Target.ITEM, IOType.INPUT, 0.5f, RecipeModifier.Operation.MULTIPLY, true),
                new RecipeModifier(RecipeModifier.Target.DURATION, IOType.INPUT, 0.25f, RecipeModifier.Operation.MULTIPLY, false)));
        // ITEM INPUT 10: add 2 gives 12, then ALL times 1.5 gives 18. Multiplying first would give
        // 17. The OUTPUT add and the chance-only multiply are skipped.
        assertEquals(18.0, modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, 10, false), 1e-9);
        // FLUID matches only the ALL modifier: 10 times 1.5 is 15.
        assertEquals(15.0, modifiers.apply(RecipeModifier.Target.FLUID, IOType.INPUT, 10, false), 1e-9);
        // ITEM OUTPUT only gets its own add of 10: 10 plus 10 is 20. ALL is an INPUT modifier, so
        // it does not apply here.
        assertEquals(20.0, modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, 10, false), 1e-9);
        // For a chance, only modifiers with affectsChance apply: 0.8 times 0.5 is 0.4. The add of
        // 2 and the ALL multiply are ignored.
        assertEquals(0.4, modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, 0.8, true), 1e-9);
        // Duration uses only the DURATION modifier: 100 times 0.25 is 25.
        assertEquals(25.0, modifiers.applyDuration(100), 1e-9);
    }
}
