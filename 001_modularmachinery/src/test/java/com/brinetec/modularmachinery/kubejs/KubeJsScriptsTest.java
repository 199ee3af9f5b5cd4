/*
 * Exercises the mod's KubeJS integration by doing KubeJS's part by hand. A one-time setup loads
 * the plugin list, runs every plugin hook, collects the recipe schemas and builds the server
 * bindings. machine builds a recipe as a script's recipe call would, and addToGame serializes
 * recipes and installs them beside the server's own, returning the earlier list so each test
 * restores it in finally. The tests build td_press machines at separate positions and check recipe
 * callbacks, item checkers and modifiers, startup-script machines, a replayed construct-tool
 * export, global lifecycle handlers, script upgrades across reloads and client GUI lines.
 */
package com.brinetec.modularmachinery.kubejs;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.client.ConstructToolScreen;
import com.brinetec.modularmachinery.client.MachineControllerScreen;
import com.brinetec.modularmachinery.item.PlayerUse;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.machine.TdMachines;
import com.brinetec.modularmachinery.upgrade.UpgradeRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.schema.RecipeNamespace;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;
import dev.latvian.mods.kubejs.recipe.schema.RegisterRecipeSchemasEvent;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.KubeJSPlugins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** KubeJS scripts, with the test playing KubeJS: its plugin list, hooks, recipe event and event groups. */
class KubeJsScriptsTest {
    /**
     * The td_press machine id; recipes target it, and log lines and the GUI handler compare
     * against it.
     */
    private static final String PRESS = "modular_machinery_reborn:td_press";
    /**
     * Set once in startKubeJs; serverBindings is replaced when the upgrade test loads the server
     * scripts again.
     */
    private static RecipeSchema schema;
    private static BindingsEvent serverBindings;

    @BeforeAll
    static void startKubeJs() {
        // Called for its side effect of bringing up the shared server before any plugin hook runs.
        server();
        // KubeJS's start: the plugins named by kubejs.plugins.txt, their hooks, the recipe schemas, then
        // the bindings handed to the server scripts as they load.
        assertTrue(KubeJSPlugins.load().stream().anyMatch(ModularMachineryKubeJSPlugin.class::isInstance));
        // Hooks run for every loaded plugin in start order, init, clientInit, then registerEvents,
        // before any schema is gathered.
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::init);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::clientInit);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::registerEvents);
        // Each plugin adds its namespaces to this map; the mod's machine schema is kept for
        // machine to build recipes from.
        Map<String, RecipeNamespace> namespaces = new HashMap<>();
        KubeJSPlugins.forEachPlugin(plugin -> plugin.registerRecipeSchemas(new RegisterRecipeSchemasEvent(namespaces)));
        schema = namespaces.get("modular_machinery_reborn").get("machine").schema;
        // Bindings come last in the start sequence, after the schemas.
        serverBindings = loadScripts(ScriptType.SERVER);
    }

    private static BindingsEvent loadScripts(ScriptType type) {
        // A fresh bindings event per call; every plugin registers into it, and callers look values
        // up by name, such as MachineUpgrades.
        BindingsEvent bindings = new BindingsEvent(type);
        KubeJSPlugins.forEachPlugin(plugin -> plugin.registerBindings(bindings));
        return bindings;
    }

    /** A script's event.recipes.modular_machinery_reborn.machine(arg). */
    @SuppressWarnings("unchecked")
    private static MachineRecipeJS machine(Object arg) {
        // The schema's factory gives an empty recipe. Its first key's component reads the raw
        // argument, so a string id and a raw JSON map both work, and input it cannot read throws
        // JsonParseException, as the rejection checks show.
        MachineRecipeJS recipe = (MachineRecipeJS) schema.factory.get();
        recipe.schema = schema;
        RecipeKey<Object> key = (RecipeKey<Object>) schema.keys[0];
        recipe.setValue(key, key.component.read(recipe, arg));
        return recipe;
    }

    /** The end of KubeJS's recipe event: the serialized script recipes join the server's recipes. */
    private static List<Recipe<?>> addToGame(MachineRecipeJS... recipes) {
        // The current recipes are copied first and returned, so a finally block can put the
        // manager back to exactly that list.
        RecipeManager manager = server().m_129894_();
        List<Recipe<?>> before = new ArrayList<>(manager.m_44051_());
        List<Recipe<?>> all = new ArrayList<>(before);
        for (MachineRecipeJS recipe : recipes) {
            // Each recipe is serialized, then its json is parsed into a game recipe under its id;
            // the combined list then replaces the manager's recipes.
            recipe.serialize();
            all.add(RecipeManager.m_44045_(recipe.getOrCreateId(), recipe.json));
        }
        manager.m_44024_(all);
        return before;
    }

    private static ServerPlayer player() {
        return MachineSite.player("td_scripter", 0f);
    }

    @Test
    void scriptRecipeRunsInItsMachineAndItsCallbacksSteerTheController() {
        List<String> log = new ArrayList<>();
        // The id is padded with spaces, yet the machine must still be td_press, or the copper
        // would never be pressed and the log would stay empty.
        MachineRecipeJS recipe = machine(" " + PRESS + " ")
                .itemInput("minecraft:raw_copper", 1).itemOutput("minecraft:copper_ingot", 2).time(400)
                .on("recipeStart", e -> {
                    var controller = e.getController();
                    log.add("start " + ((LifecycleEventsJS.RecipeEventJS) e).getRecipe() + " " + controller.getMachine()
                            + " " + controller.getDuration());
                    // With 400 ticks of work, progress 398 leaves 400 - 398 = 2 ticks, well inside
                    // the 60-tick wait below.
                    controller.setProgress(398);                   // the script skips most of the work
                    controller.setStatusMessage("td hurried");
                })
                .on("recipeFinish", e -> log.add("finish " + e.getController().getStatusMessage()));
        recipe.id(new ResourceLocation("mmtestd", "script_copper"));
        List<Recipe<?>> before = addToGame(recipe);
        try {
            // Serialization gave the json the mod's machine recipe type.
            assertEquals("modular_machinery_reborn:machine", recipe.json.get("type").getAsString());
            MachineSite.Machine press = TdMachines.press(player(), new BlockPos(12000, 64, 12000));
            press.hatch(press.input()).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_copper"), 1), false);
            tickUntil(() -> !press.hatch(press.output()).itemHandler().getStackInSlot(0).m_41619_(), 60, "copper pressed");
            ItemStack out = press.hatch(press.output()).itemHandler().getStackInSlot(0);
            assertTrue(out.m_150930_(item("minecraft:copper_ingot")));
            assertEquals(2, out.m_41613_());
            // Exactly one start and one finish: the recipe id, machine and 400-tick duration at
            // start, then the hurried message at finish.
            assertEquals(List.of("start mmtestd:script_copper " + PRESS + " 400", "finish td hurried"), log);
        } finally {
            // Restores the earlier recipes, dropping the script recipe even when an assertion
            // failed.
            server().m_129894_().m_44024_(before);
        }
    }

    @Test
    void rawJsonRecipeWhoseScriptCallbackFailsIsRefusedAndBadScriptArgumentsAreRejected() {
        // A raw JSON map with the machine, a two-tick time, an item input and an item output
        // requirement, plus a recipeCheck callback that always throws.
        MachineRecipeJS recipe = machine(Map.of("machine", PRESS, "recipeTime", 2, "requirements", List.of(
                        Map.of("type", "modular_machinery_reborn:item", "io-type", "input", "item", "minecraft:raw_iron", "amount", 1),
                        Map.of("type", "modular_machinery_reborn:item", "io-type", "output", "item", "minecraft:iron_nugget", "amount", 1))))
                .on("recipeCheck", e -> {
                    throw new IllegalStateException("td script bug");
                });
        recipe.id(new ResourceLocation("mmtestd", "script_raw"));
        List<Recipe<?>> before = addToGame(recipe);
        try {
            MachineSite.Machine press = TdMachines.press(player(), new BlockPos(12010, 64, 12000));
            MachineControllerBlockEntity controller = press.controller();
            press.hatch(press.input()).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_iron"), 1), false);
            // The thrown exception becomes a failure cause naming the callback. 20 more ticks must
            // leave the machine missing requirements and the raw iron untaken.
            tickUntil(() -> "Script callback failed: recipeCheck".equals(controller.failureCauseText()), 60, "refused");
            server().tick(20);
            assertEquals(ControllerStatus.MISSING_REQUIREMENTS, controller.status());
            assertEquals(1, press.hatch(press.input()).itemHandler().getStackInSlot(0).m_41613_());
        } finally {
            server().m_129894_().m_44024_(before);
        }
        // A blank id and a list where the id belongs fail to parse, and an unknown callback name
        // is refused when it is attached.
        assertThrows(JsonParseException.class, () -> machine("  "));
        assertThrows(JsonParseException.class, () -> machine(List.of(PRESS)));
        assertThrows(IllegalArgumentException.class, () -> machine(PRESS).on("recipeDone", e -> {}));
    }

    @Test
    void scriptItemCheckerRefusesAnInputStackAndItemModifierChangesTheOutput() {
        List<String> seen = new ArrayList<>();
        // The checker logs each call and accepts only stacks whose tag has td_ok set to true. The
        // modifier swaps the output for gold nuggets, so one iron nugget becomes 1 + 2 = 3.
        MachineRecipeJS recipe = machine(PRESS)
                .itemInput("minecraft:iron_ingot", 1)
                .itemChecker((machine, stack) -> {
                    seen.add("check " + machine.getMachine());
                    return stack.m_41782_() && stack.m_41783_().m_128471_("td_ok");
                })
                .itemOutput("minecraft:iron_nugget", 1)
                .itemModifier((machine, stack) -> new ItemStack(item("minecraft:gold_nugget"), stack.m_41613_() + 2))
                .time(2);
        recipe.id(new ResourceLocation("mmtestd", "script_checked"));
        List<Recipe<?>> before = addToGame(recipe);
        try {
            MachineSite.Machine press = TdMachines.press(player(), new BlockPos(12040, 64, 12000));
            var input = press.hatch(press.input()).itemHandler();
            var output = press.hatch(press.output()).itemHandler();
            input.insertItem(0, new ItemStack(item("minecraft:iron_ingot"), 1), false);
            // After the checker's first call, 40 more ticks show that the untagged ingot stays in
            // the slot and nothing is made.
            tickUntil(() -> !seen.isEmpty(), 60, "checker asked");
            server().tick(40);
            assertEquals(1, input.getStackInSlot(0).m_41613_());       // refused: never taken
            assertTrue(output.getStackInSlot(0).m_41619_());
            assertEquals("check " + PRESS, seen.get(0));

            // The untagged ingot is swapped for a tagged one, which is accepted, taken and turned
            // into three gold nuggets.
            input.extractItem(0, 1, false);
            ItemStack ok = new ItemStack(item("minecraft:iron_ingot"), 1);
            ok.m_41784_().m_128379_("td_ok", true);
            input.insertItem(0, ok, false);
            tickUntil(() -> !output.getStackInSlot(0).m_41619_(), 60, "accepted ingot pressed");
            ItemStack out = output.getStackInSlot(0);
            assertTrue(out.m_150930_(item("minecraft:gold_nugget")));
            assertEquals(3, out.m_41613_());
            assertTrue(input.getStackInSlot(0).m_41619_());
        } finally {
            server().m_129894_().m_44024_(before);
        }
    }

    @Test
    void scriptItemCheckerRefusesAnIngredientArrayStackAndLetsAnAcceptedAlternativeBeTaken() {
        // The array offers two coal in map form or charcoal by plain id; the same tag check
        // applies to whichever alternative is found.
        MachineRecipeJS recipe = machine(PRESS)
                .ingredientArray(List.of(Map.of("item", "minecraft:coal", "amount", 2), "minecraft:charcoal"))
                .itemChecker((machine, stack) -> stack.m_41782_() && stack.m_41783_().m_128471_("td_ok"))
                .itemOutput("minecraft:gold_nugget", 1)
                .time(2);
        recipe.id(new ResourceLocation("mmtestd", "script_checked_array"));
        List<Recipe<?>> before = addToGame(recipe);
        try {
            MachineSite.Machine press = TdMachines.press(player(), new BlockPos(12050, 64, 12000));
            var input = press.hatch(press.input()).itemHandler();
            var output = press.hatch(press.output()).itemHandler();
            // Two untagged coal are refused and stay for 40 ticks; a tagged charcoal then replaces
            // them and is taken.
            input.insertItem(0, new ItemStack(item("minecraft:coal"), 2), false);
            server().tick(40);
            assertEquals(2, input.getStackInSlot(0).m_41613_());       // refused: never taken
            assertTrue(output.getStackInSlot(0).m_41619_());

            input.extractItem(0, 2, false);
            ItemStack ok = new ItemStack(item("minecraft:charcoal"), 1);
            ok.m_41784_().m_128379_("td_ok", true);
            input.insertItem(0, ok, false);
            tickUntil(() -> !output.getStackInSlot(0).m_41619_(), 60, "accepted charcoal pressed");
            assertTrue(output.getStackInSlot(0).m_150930_(item("minecraft:gold_nugget")));
            assertTrue(input.getStackInSlot(0).m_41619_());
        } finally {
            server().m_129894_().m_44024_(before);
        }
    }

    @Test
    void startupScriptMachineFromTheConstructToolsExportFormsAndRunsARecipeAndABadFieldIsRefused() {
        // A recipe for the machine a startup script defined; TdMachines.press builds it with the
        // td_scripted layout, and its name comes from the script.
        MachineRecipeJS recipe = machine(StartupScripts.SCRIPTED)
                .itemInput("minecraft:raw_copper", 1).itemOutput("minecraft:copper_ingot", 1).time(2);
        recipe.id(new ResourceLocation("mmtestd", "scripted_copper"));
        List<Recipe<?>> before = addToGame(recipe);
        try {
            MachineSite.Machine scripted = TdMachines.press(player(), new BlockPos(12060, 64, 12000), "td_scripted");
            assertEquals("TD Scripted", MachineRegistry.byId(scripted.controller().machineId()).orElseThrow().localizedName());
            scripted.hatch(scripted.input()).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_copper"), 1), false);
            tickUntil(() -> !scripted.hatch(scripted.output()).itemHandler().getStackInSlot(0).m_41619_(), 60, "copper pressed");
            // The startup script's finish handler logged exactly one entry, for this recipe.
            assertEquals(List.of("finish mmtestd:scripted_copper"), StartupScripts.LOG);
        } finally {
            server().m_129894_().m_44024_(before);
        }
        // The startup script's bad machine was never registered, so its id falls back to the plain
        // controller item. Registering it here again with a string where parts needs an array
        // throws with that message.
        ResourceLocation bad = new ResourceLocation(StartupScripts.BAD);
        assertFalse(MachineRegistry.contains(bad));
        assertSame(ModBlocks.MACHINE_CONTROLLER_ITEM.get(), ModBlocks.controllerItemFor(bad), "no controller of its own");
        var event = new MachineRegistryEventsJS.RegistryEventJS();
        JsonParseException refused = assertThrows(JsonParseException.class,
                () -> event.machine(StartupScripts.BAD).field("parts", "casing").register());
        assertEquals("script machine '" + StartupScripts.BAD + "' 'parts' must be an array, but \"casing\" was given",
                refused.getMessage());
    }

    @Test
    void constructToolsKubeJsExportPlayedAsAScriptRegistersAMachineThatAPlainControllerForms() throws Exception {
        BlockPos at = new BlockPos(12070, 64, 12000);
        String mod = "modular_machinery_reborn:";
        // An operator in creative mode holding the construct tool, beside a controller with tiny
        // item hatches above and below it.
        ServerPlayer author = PlayerUse.player("td_exporter", at, new ItemStack(item(mod + "construct_tool")), true);
        MachineSite.place(author, mod + "item_input_hatch_tiny", at.m_7494_());
        MachineSite.place(author, mod + "item_output_hatch_tiny", at.m_7495_());
        MachineSite.place(author, mod + "machine_controller", at);
        Minecraft mc = PlayerUse.client(author);
        mc.m_91152_(null);
        // The tool is used on both hatches before the controller; the controller's click opens the
        // panel.
        PlayerUse.rightClick(author, at.m_7494_());
        PlayerUse.rightClick(author, at.m_7495_());
        PlayerUse.rightClick(author, at);                               // the controller opens the panel
        mc.runTick();
        Screen panel = assertInstanceOf(ConstructToolScreen.class, mc.f_91080_);
        // Each press is followed by answer, so the server's reply and the screen's 100-tick wait
        // pass before the next button.
        for (String button : List.of("format", "preview", "save")) {      // JSON -> KubeJS, then preview and save
            press(panel, button);
            PlayerUse.answer(mc);
        }
        // The saved export is found in the game directory by the file-name pattern for this
        // author; the first match is used.
        Path exports = TestGame.gameDir().resolve("config/modular_machinery_reborn/exports");
        Path script;
        try (var files = Files.list(exports)) {
            script = files.filter(f -> f.getFileName().toString().matches("machine-td_exporter-.*\\.js")).findFirst().orElseThrow();
        }
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
        assertFalse(controller.isFormed());
        // The script is replayed call by call, then a reload lets the plain controller form within
        // 200 ticks as the exported machine, named Custom Machine.
        play(Files.readString(script));
        server().m_129861_(List.of());                                  // /reload scans the staged machine
        tickUntil(controller::isFormed, 200, "the plain controller forms as the exported machine");
        assertEquals("Custom Machine", MachineRegistry.byId(controller.machineId()).orElseThrow().localizedName());
    }

    /** Presses the construct tool screen's button whose label has this tool key. */
    private static void press(Screen screen, String key) {
        // The button is matched by its label's translation key, tool.modular_machinery_reborn plus
        // the given key; a missing button fails the test and names the key.
        Button button = screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> PlayerUse.keys(List.of(b.m_6035_())).get(0).equals("tool.modular_machinery_reborn." + key))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        // The click lands 2 pixels in from the button's corner.
        screen.m_6375_(button.m_252754_() + 2, button.m_252907_() + 2, 0);
    }

    /**
     * KubeJS running an exported MachineRegistryEvents script: each call of its chain, from the event on, with
     * its JSON literal arguments as the script values they are (strings, booleans, numbers, lists, maps).
     */
    private static void play(String script) throws ReflectiveOperationException {
        String head = "MachineRegistryEvents.registry(event => {";
        // The script must be exactly the registry wrapper around a chain that begins with
        // "event."; the 3 characters cut from the end are the closing "})" and the newline.
        assertTrue(script.startsWith(head) && script.endsWith("})\n"), script);
        String chain = script.substring(head.length(), script.length() - 3).trim();
        assertTrue(chain.startsWith("event."), chain);
        Object target = new MachineRegistryEventsJS.RegistryEventJS();
        // i starts just after "event", and each pass reads one call. The name is the text before
        // "(" with its leading dot dropped, e.g. ".machine(" gives machine.
        for (int i = "event".length(); i < chain.length(); ) {
            int open = chain.indexOf('(', i), close = open, depth = 0;
            String name = chain.substring(i, open).trim().substring(1);
            // Scans for the bracket that closes the call. (, [ and { raise depth, while ), ] and }
            // lower it; quotes switch text mode, where brackets don't count and a backslash skips
            // the next character. In .field("p", ["a)"]) depth goes 1, 2, 1, 0, and the ) inside
            // the string is ignored.
            for (boolean text = false; ; close++) {                     // the call's closing bracket
                char c = chain.charAt(close);
                if (text) {
                    if (c == '\\') close++;
                    else if (c == '"') text = false;
                } else if (c == '"') text = true;
                else if ("([{".indexOf(c) >= 0) depth++;
                else if (")]}".indexOf(c) >= 0 && --depth == 0) break;
            }
            // The arguments, wrapped in brackets, parse as one JSON list, so Gson gives strings,
            // booleans, numbers as doubles, lists and maps.
            List<?> args = new Gson().fromJson("[" + chain.substring(open + 1, close) + "]", List.class);
            Object on = target;
            // The method is picked by name and argument count alone, with the first match winning.
            // Its result becomes the target of the next call, so each call in the chain must
            // return the builder.
            target = Arrays.stream(on.getClass().getMethods())
                    .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.size()).findFirst()
                    .orElseThrow(() -> new AssertionError("no call " + name)).invoke(on, args.toArray());
            // Moves past the closing bracket to the next call.
            i = close + 1;
        }
    }

    @Test
    void globalLifecycleScriptsSeeTheMachineAndRefuseOrBreakItsRecipeCheck() {
        BlockPos at = new BlockPos(12020, 64, 12000);
        // Listeners for two lifecycle events; each checks the event's position itself, so events
        // from other machines are ignored.
        EventHandler formed = LifecycleEventsJS.group().getHandlers().get("structureFormed");
        EventHandler check = LifecycleEventsJS.group().getHandlers().get("recipeCheck");
        List<String> log = new ArrayList<>();
        // A one-element array, so the lambdas can read the mode while the test switches it from
        // refuse to throw to pass.
        String[] mode = {"refuse"};
        formed.listen(ScriptType.SERVER, null, e -> {
            var event = (LifecycleEventsJS.ControllerEventJS) e;
            if (event.getPos().equals(at)) log.add("formed " + event.getMachine() + " " + event.getController().isFormed());
            return null;
        });
        check.listen(ScriptType.SERVER, null, e -> {
            var event = (LifecycleEventsJS.RecipeCheckEventJS) e;
            if (!event.getPos().equals(at)) return null;
            if (mode[0].equals("refuse")) event.setFailed("td script says no");
            if (mode[0].equals("throw")) throw new IllegalStateException("td script bug");
            return null;
        });
        try {
            MachineSite.Machine press = TdMachines.press(player(), at);
            MachineControllerBlockEntity controller = press.controller();
            // The formed event fired once while the press was built, with the controller already
            // formed.
            assertEquals(List.of("formed " + PRESS + " true"), log);
            press.hatch(press.input()).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_gold"), 1), false);
            tickUntil(() -> "td script says no".equals(controller.failureCauseText()), 60, "refused");
            mode[0] = "throw";
            // A throwing handler becomes a failure cause naming the global event, and the gold
            // stays in the input. Once the mode is pass, the gold is pressed within 300 ticks.
            tickUntil(() -> "Global script callback failed: MachineLifecycleEvents.recipeCheck".equals(controller.failureCauseText()),
                    160, "a failing script fails the check");
            assertEquals(1, press.hatch(press.input()).itemHandler().getStackInSlot(0).m_41613_());
            mode[0] = "pass";
            tickUntil(() -> !press.hatch(press.output()).itemHandler().getStackInSlot(0).m_41619_(), 300, "gold pressed");
        } finally {
            // Clears the server handlers, so later tests run without these listeners.
            formed.clear(ScriptType.SERVER);
            check.clear(ScriptType.SERVER);
        }
    }

    @Test
    void scriptUpgradeReachesTheGameAtTheReloadAndGoesWhenTheScriptsLoadWithoutIt() {
        // The MachineUpgrades binding builds upgrades. An unknown field is refused on register,
        // and a valid upgrade appears in the game at the next reload.
        var upgrades = (ModularMachineryKubeJSPlugin.UpgradeFactory) serverBindings.get("MachineUpgrades");
        assertThrows(JsonParseException.class, () -> upgrades.create("td_bad").field("colour", "red").register());
        upgrades.create("td_boost").localizedName("TD Boost").item("minecraft:nether_star").register();
        server().m_129861_(List.of());
        ItemStack star = new ItemStack(item("minecraft:nether_star"));
        assertTrue(UpgradeRegistry.isUpgrade(star));
        assertEquals("TD Boost", UpgradeRegistry.byId(new ResourceLocation("modular_machinery_reborn", "td_boost"))
                .orElseThrow().localizedName());

        // Loading the bindings again and reloading without re-registering td_boost removes the
        // upgrade, so the nether star is no longer an upgrade.
        serverBindings = loadScripts(ScriptType.SERVER);               // /reload with scripts that no longer make it
        server().m_129861_(List.of());
        assertFalse(UpgradeRegistry.isUpgrade(star));
    }

    @Test
    void clientGuiRenderScriptAddsLinesToItsMachinesControllerScreenUnlessItFails() {
        ServerPlayer player = player();
        MachineSite.Machine press = TdMachines.press(player, new BlockPos(12030, 64, 12000));
        Minecraft mc = TdMachines.client(player);
        // Client bindings load before the guiRender handlers are attached. One handler is for
        // td_press and the other for a different machine id, whose line must not appear.
        loadScripts(ScriptType.CLIENT);
        EventHandler gui = ClientEventsJS.group().getHandlers().get("guiRender");
        gui.listen(ScriptType.CLIENT, PRESS, e -> {
            var event = (ClientEventsJS.GuiEventJS) e;
            event.addInfo("td formed " + event.getController().isFormed());
            return null;
        });
        gui.listen(ScriptType.CLIENT, "modular_machinery_reborn:t8_press", e -> {
            ((ClientEventsJS.GuiEventJS) e).addInfo("td wrong machine");
            return null;
        });
        try {
            List<String> lines = openController(mc, player, press.controllerPos());
            assertTrue(lines.contains("td formed true"), lines.toString());
            assertFalse(lines.contains("td wrong machine"));
            assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains("td formed true"));

            // Once a handler for td_press throws, reopening the screen shows the first handler's
            // line missing as well.
            gui.listen(ScriptType.CLIENT, PRESS, e -> {
                throw new IllegalStateException("td script bug");
            });
            assertFalse(openController(mc, player, press.controllerPos()).contains("td formed true"));
        } finally {
            // Clears the client handlers and closes the screen for later tests.
            gui.clear(ScriptType.CLIENT);
            mc.m_91152_(null);
        }
    }

    private static List<String> openController(Minecraft mc, ServerPlayer player, BlockPos pos) {
        // Uses the controller block as the player, ticks the client once, and reads the screen's
        // info lines as text.
        level().m_8055_(pos).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        mc.runTick();
        MachineControllerScreen screen = assertInstanceOf(MachineControllerScreen.class, mc.f_91080_);
        return screen.infoLines().stream().map(Component::getString).toList();
    }
}
