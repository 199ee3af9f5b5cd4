/*
 * The mod's KubeJS plugin, named by kubejs.plugins.txt at the jar root; KubeJS constructs it when it
 * starts. It registers the MachineLifecycleEvents, MachineClientEvents and MachineRegistryEvents
 * groups, joins the Forge machine events to the first two, registers the
 * modular_machinery_reborn:machine recipe schema, and gives scripts two globals: MachineUpgrades
 * (server scripts) and MachineModels (client scripts).
 *
 * KubeJS asks for bindings each time it loads one script type's scripts, just before they run, so
 * that is where each load starts its cycle: a server load drops the hooks and staged upgrade
 * definitions the previous server scripts made (their recipes bind their hooks again when the
 * recipes are serialized; the machines the startup scripts registered bind theirs here again), a
 * client load drops the models the previous client scripts registered.
 */
package com.brinetec.modularmachinery.kubejs;

import com.brinetec.modularmachinery.script.ClientModelRegistry;
import com.brinetec.modularmachinery.script.ScriptHooks;
import com.brinetec.modularmachinery.script.ScriptUpgradeDefinitions;

import dev.latvian.mods.kubejs.KubeJSPlugin;
import dev.latvian.mods.kubejs.recipe.schema.RegisterRecipeSchemasEvent;
import dev.latvian.mods.kubejs.script.BindingsEvent;

public class ModularMachineryKubeJSPlugin extends KubeJSPlugin {
    public static final String NAMESPACE = "modular_machinery_reborn";
    public static final String RECIPE_TYPE = "machine";
    public static final String UPGRADES_BINDING = "MachineUpgrades";
    public static final String MODELS_BINDING = "MachineModels";

    @Override
    public void init() {
        LifecycleEventsJS.registerBridge();
    }

    @Override
    public void clientInit() {
        ClientEventsJS.registerBridge();
    }

    @Override
    public void registerEvents() {
        LifecycleEventsJS.register();
        ClientEventsJS.register();
        MachineRegistryEventsJS.register();
    }

    @Override
    public void registerRecipeSchemas(RegisterRecipeSchemasEvent event) {
        // Scripts reach it as event.recipes.modular_machinery_reborn.machine(...).
        event.namespace(NAMESPACE).register(RECIPE_TYPE, MachineRecipeSchema.SCHEMA);
    }

    @Override
    public void registerBindings(BindingsEvent event) {
        if (event.getType().isServer()) {
            ScriptHooks.clear();
            ScriptUpgradeDefinitions.beginCycle();
            MachineRegistryEventsJS.bindCallbacks();
            event.add(UPGRADES_BINDING, new UpgradeFactory());
        } else if (event.getType().isClient()) {
            ClientModelRegistry.beginReload();
            event.add(MODELS_BINDING, new ClientModelsJS());
        }
    }

    /** Scripts write MachineUpgrades.create('name').field(...).item(...).on(...).register(). */
    public static final class UpgradeFactory {
        public UpgradeBuilderJS create(String name) {
            return new UpgradeBuilderJS(name);
        }
    }
}
