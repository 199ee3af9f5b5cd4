/*
 * Static registry that links script callbacks to machine events and to named item and block
 * checks. Scripts register event handlers keyed by scope (machine or recipe id) and event name,
 * upgrade handlers keyed by upgrade id, and named item checkers, item modifiers and block
 * checkers; clear() empties all of them along with the failure log. dispatch turns an event into
 * its name, runs machine-scoped handlers, then recipe-scoped ones, then the handlers of each
 * upgrade on the controller. Script exceptions never escape: each is logged once per key and the
 * event is failed, halted or cancelled, while the check helpers return false or null instead.
 */
package com.brinetec.modularmachinery.script;

import com.mojang.logging.LogUtils;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeStartEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeTickEvent;
import com.brinetec.modularmachinery.api.event.MachineEvent;
import com.brinetec.modularmachinery.api.event.MachineStructureFormedEvent;
import com.brinetec.modularmachinery.api.event.MachineStructureUpdateEvent;
import com.brinetec.modularmachinery.api.event.MachineTickEvent;
import com.brinetec.modularmachinery.api.event.RecipeCheckEvent;
import com.brinetec.modularmachinery.api.event.RecipeEvent;
import com.brinetec.modularmachinery.api.event.RecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.RecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.RecipeStartEvent;
import com.brinetec.modularmachinery.api.event.RecipeTickEvent;
import com.brinetec.modularmachinery.api.event.ResultChanceCreateEvent;
import com.brinetec.modularmachinery.api.event.SmartInterfaceUpdateEvent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ScriptHooks {
    @FunctionalInterface
    public interface ItemChecker { boolean test(MachineControllerAccess machine, ItemStack input); }
    @FunctionalInterface
    public interface ItemModifier { ItemStack apply(MachineControllerAccess machine, ItemStack input); }
    @FunctionalInterface
    public interface BlockChecker { boolean test(Level level, BlockPos pos, BlockState state, CompoundTag nbt); }

    /**
     * The recipe flag separates machine scope from recipe scope, so one id can carry both; upgrade
     * keys always use false and live in their own map.
     */
    private record Key(boolean recipe, ResourceLocation id, String event) {}

    private static final Map<Key, List<Consumer<MachineEvent>>> EVENTS = new ConcurrentHashMap<>();
    private static final Map<String, ItemChecker> ITEMS = new ConcurrentHashMap<>();
    private static final Map<String, ItemModifier> MODIFIERS = new ConcurrentHashMap<>();
    private static final Map<String, BlockChecker> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<Key, List<BiConsumer<MachineEvent, MachineControllerAccess.UpgradeAccess>>> UPGRADES = new ConcurrentHashMap<>();
    /**
     * Keys whose failure has already been logged; clear() empties it, so each failing key logs
     * again after a reset.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    /**
     * Must match the strings returned by name(); a handler registered under any other name is
     * rejected by validateEvent.
     */
    private static final Set<String> NAMES = Set.of("structureFormed","structureUpdated","machineTick","recipeCheck","recipeStart","recipeTick","recipeFinish","recipeFailure","factoryRecipeStart","factoryRecipeTick","factoryRecipeFinish","factoryRecipeFailure","resultChance","smartInterfaceUpdate");

    private ScriptHooks() {}

    public static void clear() {
        EVENTS.clear(); ITEMS.clear(); MODIFIERS.clear(); BLOCKS.clear(); UPGRADES.clear(); REPORTED.clear();
    }

    public static void validateEvent(String name) {
        if (!NAMES.contains(name)) throw new IllegalArgumentException("Unknown machine event '" + name + "'; expected one of " + NAMES);
    }

    public static void events(boolean recipe, ResourceLocation id, String event, List<Consumer<MachineEvent>> handlers) {
        validateEvent(event);
        // One list per key: a second call for the same scope and event replaces the earlier
        // handlers instead of appending.
        EVENTS.put(new Key(recipe, id, event), List.copyOf(handlers));
    }

    public static void replaceScope(boolean recipe, ResourceLocation id) {
        // Drops a scope's handlers for every event name at once, so later events() calls for that
        // scope start from nothing.
        EVENTS.keySet().removeIf(key -> key.recipe() == recipe && Objects.equals(key.id(), id));
    }

    public static void replaceUpgrade(ResourceLocation upgrade) {
        // Removes the upgrade's handlers for all event names.
        UPGRADES.keySet().removeIf(key -> key.id().equals(upgrade));
    }

    /**
     * A later registration under the same key overwrites the earlier checker or modifier.
     */
    public static void itemChecker(String key, ItemChecker checker) { ITEMS.put(key, checker); }
    public static void itemModifier(String key, ItemModifier modifier) { MODIFIERS.put(key, modifier); }
    public static void blockChecker(String key, BlockChecker checker) { BLOCKS.put(key, checker); }

    public static void upgradeEvents(ResourceLocation upgrade, String event, List<BiConsumer<MachineEvent, MachineControllerAccess.UpgradeAccess>> handlers) {
        validateEvent(event);
        UPGRADES.put(new Key(false, upgrade, event), List.copyOf(handlers));
    }

    public static boolean checkItem(String key, MachineControllerAccess machine, ItemStack input) {
        try {
            ItemChecker checker = ITEMS.get(key);
            // Throwing inside the try means a missing checker is logged under its key and answers
            // false, exactly like a checker that throws.
            if (checker == null) throw new IllegalStateException("The current scripts did not define this item checker");
            return checker.test(machine, input.m_41777_());
        } catch (Exception exception) {
            report(key, exception);
            return false;
        }
    }

    /**
     * Returns null when the modifier is missing, returns null itself or throws, so callers must
     * treat null as failure.
     */
    public static ItemStack modifyItem(String key, MachineControllerAccess machine, ItemStack input) {
        try {
            ItemModifier modifier = MODIFIERS.get(key);
            if (modifier == null) throw new IllegalStateException("The current scripts did not define this item modifier");
            ItemStack result = modifier.apply(machine, input.m_41777_());
            // Turning a null result into an exception routes it through the same once-per-key
            // logging as other failures.
            if (result == null) throw new IllegalArgumentException("Item modifier must return an ItemStack");
            return result.m_41777_();
        } catch (Exception exception) {
            report(key, exception);
            return null;
        }
    }

    public static boolean checkBlock(String key, Level level, BlockPos pos, BlockState state, CompoundTag nbt) {
        try {
            BlockChecker checker = BLOCKS.get(key);
            // A missing block checker is logged under its key and answers false rather than
            // throwing to the caller.
            if (checker == null) throw new IllegalStateException("The current scripts did not define this block checker");
            return checker.test(level, pos.m_7949_(), state, nbt.m_6426_());
        } catch (Exception exception) {
            report(key, exception);
            return false;
        }
    }

    public static void dispatch(MachineEvent event) {
        String name = name(event);
        // Event types that name() does not map are ignored entirely.
        if (name == null) return;
        // Machine-scoped handlers run before recipe-scoped ones on the same event object, so
        // recipe handlers see what machine handlers changed.
        invoke(new Key(false, event.machineId(), name), event);
        if (event instanceof RecipeEvent recipe) invoke(new Key(true, recipe.recipe().m_6423_(), name), event);
        // Skips building the controller access when no upgrade handlers exist at all.
        if (UPGRADES.isEmpty()) return;
        // Handlers run once per upgrade entry returned, so two entries with the same id run the
        // same handlers twice, each time with its own UpgradeAccess.
        for (MachineControllerAccess.UpgradeAccess upgrade : new MachineControllerAccess(event.controller()).getMachineUpgrades()) {
            Key key = new Key(false, upgrade.getId(), name);
            for (var handler : UPGRADES.getOrDefault(key, List.of())) {
                try {
                    handler.accept(event, upgrade);
                } catch (Exception exception) {
                    // The key's record string names the scope flag, id and event, and that string
                    // is what limits logging to once.
                    report(key.toString(), exception);
                    // The response depends on the event: a recipe check is marked failed, a recipe
                    // tick stops progressing, other cancelable events are cancelled, and the rest
                    // are only logged; the loop then carries on with the next handler.
                    if (event instanceof RecipeCheckEvent check) check.setFailed("Upgrade script callback failed");
                    else if (event instanceof RecipeTickEvent tick) tick.preventProgressing("Upgrade script callback failed");
                    else if (event.isCancelable()) event.setCanceled(true);
                }
            }
        }
    }

    /**
     * Same failure handling as for upgrades, but the message names the event; later handlers still
     * run after one fails.
     */
    private static void invoke(Key key, MachineEvent event) {
        for (var handler : EVENTS.getOrDefault(key, List.of())) {
            try { handler.accept(event); }
            catch (Exception exception) {
                report(key.toString(), exception);
                if (event instanceof RecipeCheckEvent check) check.setFailed("Script callback failed: " + key.event());
                else if (event instanceof RecipeTickEvent tick) tick.preventProgressing("Script callback failed: " + key.event());
                else if (event.isCancelable()) event.setCanceled(true);
            }
        }
    }

    /**
     * The first matching instanceof wins, so an event type that extends several of these classes
     * gets the earliest name in this order.
     */
    public static String name(MachineEvent event) {
        if (event instanceof FactoryRecipeStartEvent) return "factoryRecipeStart";
        if (event instanceof FactoryRecipeTickEvent) return "factoryRecipeTick";
        if (event instanceof FactoryRecipeFinishEvent) return "factoryRecipeFinish";
        if (event instanceof FactoryRecipeFailureEvent) return "factoryRecipeFailure";
        if (event instanceof RecipeCheckEvent) return "recipeCheck";
        if (event instanceof RecipeStartEvent) return "recipeStart";
        if (event instanceof RecipeTickEvent) return "recipeTick";
        if (event instanceof RecipeFinishEvent) return "recipeFinish";
        if (event instanceof RecipeFailureEvent) return "recipeFailure";
        if (event instanceof ResultChanceCreateEvent) return "resultChance";
        if (event instanceof SmartInterfaceUpdateEvent) return "smartInterfaceUpdate";
        if (event instanceof MachineStructureFormedEvent) return "structureFormed";
        if (event instanceof MachineStructureUpdateEvent) return "structureUpdated";
        if (event instanceof MachineTickEvent) return "machineTick";
        return null;
    }

    private static void report(String key, Exception exception) {
        // A callback that throws on every tick is logged only on its first failure until clear()
        // runs.
        if (REPORTED.add(key)) LogUtils.getLogger().error("Machine script '{}' failed (reported once per reload)", key, exception);
    }
}
