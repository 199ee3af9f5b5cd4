/*
 * Records which block positions changed on the server during the current tick, per dimension, so
 * machine structure checks can ask whether their area was touched. register hooks Forge block
 * events (placement, breaking, multi-block placement and fluid-created blocks) into mark, which
 * stores each position packed as a long in that dimension's set. isAreaChanged scans that set
 * against a box. Every set is cleared at the end of each server tick and when its level unloads,
 * so a query only sees changes made since the last tick ended.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;

public final class StructureChangeTracker {
    /**
     * Dimension key to packed block positions; the sets come from ConcurrentHashMap.newKeySet, so
     * listeners and readers can use them concurrently, and a position changed twice in a tick is
     * stored once.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> CHANGES = new ConcurrentHashMap<>();
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private StructureChangeTracker() {
    }

    public static void register() {
        // compareAndSet lets only the first call through, so later calls return without adding a
        // second set of listeners.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event) -> record(event));
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> record(event));
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.EntityMultiPlaceEvent event) -> {
            record(event);
            if (event.getLevel() instanceof ServerLevel level) {
                // record marks only the event's own position; each replaced snapshot adds another
                // position that this multi-block placement overwrote.
                event.getReplacedBlockSnapshots().forEach(snapshot -> mark(level.m_46472_(), snapshot.getPos()));
            }
        });
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.FluidPlaceBlockEvent event) -> record(event));
        MinecraftForge.EVENT_BUS.addListener(StructureChangeTracker::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(StructureChangeTracker::onLevelUnload);
    }

    public static void mark(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return;
        }
        // The dimension's set is created on its first mark and lives until clearAll or clear
        // removes it.
        CHANGES.computeIfAbsent(dimension, key -> ConcurrentHashMap.newKeySet()).add(pos.m_121878_());
    }

    public static boolean isAreaChanged(ResourceKey<Level> dimension, BlockPos from, BlockPos to) {
        if (dimension == null || from == null || to == null) {
            return false;
        }
        Set<Long> changed = CHANGES.get(dimension);
        if (changed == null || changed.isEmpty()) {
            return false;
        }
        // Corners may come in any order and the bounds are inclusive, so from (5,10,2) and to
        // (1,3,8) give x 1..5, y 3..10, z 2..8.
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());
        // Linear scan that stops at the first changed position inside the box, so the cost depends
        // on how many positions changed, not on the box size.
        for (long packed : changed) {
            int x = BlockPos.m_121983_(packed);
            int y = BlockPos.m_122008_(packed);
            int z = BlockPos.m_122015_(packed);
            if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                return true;
            }
        }
        return false;
    }

    public static void clearAll() {
        CHANGES.clear();
    }

    public static void clear(ResourceKey<Level> dimension) {
        if (dimension != null) {
            CHANGES.remove(dimension);
        }
    }

    private static void record(BlockEvent event) {
        // Only server levels are recorded; events from any other level are dropped.
        if (event.getLevel() instanceof ServerLevel level) {
            mark(level.m_46472_(), event.getPos());
        }
    }

    // Recorded changes only live for a single server tick.
    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Clearing only in the END phase keeps the changes visible to checks that run during the
        // same tick.
        if (event.phase == TickEvent.Phase.END) {
            clearAll();
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Drops the unloading dimension's changes without touching other dimensions.
        if (event.getLevel() instanceof ServerLevel level) {
            clear(level.m_46472_());
        }
    }
}
