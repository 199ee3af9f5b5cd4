/*
 * Works out which block positions of formed machines are hidden from terrain rendering on the
 * client and hands them to WorldHidingHooks.INDEX. The Geo renderer reports each controller draw
 * through modelRendered, and onClientTick then rechecks every tracked controller, rebuilds its
 * absolute part set only when its inputs change, and replaces the level's contributions. All state
 * is static and tied to one ClientLevel, and reset wipes it whenever that level changes or the
 * player logs out.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;
import com.brinetec.modularmachinery.render.WorldHidingHooks;
import com.brinetec.modularmachinery.script.ClientModelRegistry;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;

/**
 * Section-granular terrain hiding for definitions that set hideComponentsWhenFormed.
 * Levels install one coverage set into the render hook; changed renderer sections are
 * invalidated only when that set actually changes.
 */
public final class WorldComponentHider {
    /**
     * Keyed by the controller's packed block position, so a controller replaced at the same spot
     * reuses the key and is told apart by the weak reference.
     */
    private static final Map<Long, Tracked> TRACKED = new HashMap<>();
    private static ClientLevel world;
    private WorldComponentHider() {}

    /**
     * Per-controller cache: offsets, dynamicPatterns and rotation are the inputs that last
     * produced parts, and they are compared by identity or value to skip rebuilding.
     */
    private static final class Tracked {
        final WeakReference<MachineControllerBlockEntity> controller;
        MachineDefinition definition;
        long generation;
        boolean modelAvailable;
        Set<BlockPos> offsets;
        Object dynamicPatterns;
        int rotation;
        LongSet parts = LongSets.EMPTY_SET;
        Tracked(MachineControllerBlockEntity controller) { this.controller = new WeakReference<>(controller); }
    }

    public static void modelRendered(MachineControllerBlockEntity controller, boolean success) {
        if (!(controller.m_58904_() instanceof ClientLevel level) || Minecraft.m_91087_().f_91073_ != level) return;
        // A report from a new level drops everything tracked for the old one before recording.
        if (world != level) reset(level);
        long key = controller.m_58899_().m_121878_();
        Tracked tracked = TRACKED.get(key);
        // Failed draws never start tracking; they only clear modelAvailable on an existing entry
        // for the same controller instance.
        if (tracked == null || tracked.controller.get() != controller) {
            if (!success) return;
            TRACKED.put(key, tracked = new Tracked(controller));
        }
        MachineDefinition definition = MachineRegistry.clientById(controller.machineId()).orElse(null);
        // Nulling the cached offsets makes the next tick rebuild parts for the new definition.
        if (tracked.definition != definition) tracked.offsets = null;
        tracked.definition = definition;
        // Stamped so onClientTick can stop hiding once the model registry reloads, until the
        // renderer reports a fresh draw.
        tracked.generation = ClientModelRegistry.generation();
        tracked.modelAvailable = success;
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (world != minecraft.f_91073_) reset(minecraft.f_91073_);
        if (world == null) return;

        // Only controllers with a usable model get an entry: an empty set for machines that do not
        // hide, their parts otherwise; the rest contribute nothing.
        Map<Long, LongSet> contributions = new HashMap<>();
        TRACKED.entrySet().removeIf(entry -> {
            Tracked tracked = entry.getValue();
            MachineControllerBlockEntity controller = tracked.controller.get();
            // Entries are dropped when the controller is collected, fails the m_58901_ check, left
            // this world, or is no longer the block entity at its position.
            if (controller == null || controller.m_58901_()
                    || controller.m_58904_() != world || world.m_7702_(controller.m_58899_()) != controller) return true;
            MachineDefinition definition = MachineRegistry.clientById(controller.machineId()).orElse(null);
            if (!controller.isFormed() || definition == null || definition != tracked.definition
                    || tracked.generation != ClientModelRegistry.generation()) tracked.modelAvailable = false;
            if (!tracked.modelAvailable) return false;
            if (!definition.hideComponentsWhenFormed()) {
                contributions.put(entry.getKey(), LongSets.EMPTY_SET);
                return false;
            }

            Set<BlockPos> offsets = controller.formedPartOffsets();
            if (tracked.offsets != offsets || tracked.dynamicPatterns != controller.dynamicPatterns()
                    || tracked.rotation != controller.rotationSteps()) {
                tracked.offsets = offsets; tracked.dynamicPatterns = controller.dynamicPatterns();
                tracked.rotation = controller.rotationSteps();
                // Without a formed-part snapshot the positions come from the runtime structure of
                // the definition instead.
                Set<BlockPos> effective = controller.hasFormedPartSnapshot() ? offsets
                        : MachineStructures.runtimeStructure(controller, definition).positions().keySet();
                LongSet parts = new LongOpenHashSet();
                // Offsets are relative to the controller; adding them gives absolute positions,
                // e.g. controller (10, 64, 10) and offset (1, 0, -2) give (11, 64, 8).
                for (BlockPos offset : effective) parts.add(controller.m_58899_().m_121955_(offset).m_121878_());
                tracked.parts = LongSets.unmodifiable(parts);
            }
            contributions.put(entry.getKey(), tracked.parts);
            return false;
        });
        // replace returns only the sections whose coverage changed, so unchanged terrain is not
        // rebuilt.
        LongIterator changed = WorldHidingHooks.INDEX.replace(world, contributions).iterator();
        while (changed.hasNext()) {
            long section = changed.nextLong();
            // Section coordinates times 16 give the section's lowest block, e.g. section x 3 spans
            // blocks 48 to 63 inclusive.
            int minX = SectionPos.m_123213_(section) << 4;
            int minY = SectionPos.m_123225_(section) << 4;
            int minZ = SectionPos.m_123230_(section) << 4;
            minecraft.f_91060_.m_109494_(minX, minY, minZ, minX + 15, minY + 15, minZ + 15);
        }
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) { reset(null); }

    /**
     * The empty replacement with a null level clears everything installed in the render hook
     * before the new level is adopted.
     */
    private static void reset(ClientLevel next) {
        TRACKED.clear();
        WorldHidingHooks.INDEX.replace(null, Map.of());
        world = next;
    }
}
