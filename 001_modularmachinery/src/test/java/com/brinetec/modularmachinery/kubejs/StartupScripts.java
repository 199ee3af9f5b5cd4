package com.brinetec.modularmachinery.kubejs;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.script.BindingsEvent;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.KubeJSPlugins;
import net.minecraftforge.fml.ModList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * KubeJS's start, which comes before the mod's, with the test playing KubeJS: the plugins and their event
 * groups, then the test pack's startup scripts, as Java lambdas. TestGame runs it before it loads the mod.
 */
public final class StartupScripts {
    public static final String SCRIPTED = "modular_machinery_reborn:td_scripted";
    public static final String BAD = "modular_machinery_reborn:td_script_bad";
    /** What the td_scripted machine's callback saw. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    private StartupScripts() {}

    public static void load() {
        ModList.get().add("kubejs");
        KubeJSPlugins.load();
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::init);
        KubeJSPlugins.forEachPlugin(KubeJSPlugin::registerEvents);
        KubeJSPlugins.forEachPlugin(plugin -> plugin.registerBindings(new BindingsEvent(ScriptType.STARTUP)));
        EventHandler registry = EventGroup.getGroups().get("MachineRegistryEvents").getHandlers().get("registry");
        // A script whose machine has a bad field: refused (logged), the next script still runs.
        registry.listen(ScriptType.STARTUP, null, e -> {
            ((MachineRegistryEventsJS.RegistryEventJS) e).machine(BAD).field("parts", "casing").register();
            return null;
        });
        // The td_press shape in the form of the construct tool's KubeJS export, with a machine callback added.
        registry.listen(ScriptType.STARTUP, null, e -> {
            ((MachineRegistryEventsJS.RegistryEventJS) e).machine(SCRIPTED)
                    .localizedName("TD Scripted")
                    .requiresBlueprint(false)
                    .field("parts", List.of(part(1, "item_input_hatch"), part(-1, "casing"), part(-2, "item_output_hatch")))
                    .on("recipeFinish", f -> LOG.add("finish " + ((LifecycleEventsJS.RecipeEventJS) f).getRecipe()))
                    .register();
            return null;
        });
    }

    private static Map<String, Object> part(int y, String block) {
        return Map.of("x", 0, "y", y, "z", 0, "elements", "modular_machinery_reborn:" + block);
    }
}
