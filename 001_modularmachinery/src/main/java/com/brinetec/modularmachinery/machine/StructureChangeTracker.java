/*
 * Keeps, per server dimension, the block positions changed in the current and the preceding server
 * tick, so callers can ask whether anything changed inside a box. Block events reach mark through
 * record, onServerTick shifts the current set into the previous one at each tick start, and
 * isAreaChanged searches both. Chunk events only pass through to MachineControllerBlockEntity.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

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
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;

/**
 * Server-side record of changed block positions per dimension. Changes from the previous
 * tick stay visible for one more tick.
 */
public final class StructureChangeTracker {
    /**
     * Each set holds a position as a long that containsChange turns back into x, y and z.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> CHANGES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Filled at tick start with the same set objects CHANGES held, since putAll copies references
     * only.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> PREVIOUS_CHANGES = new java.util.concurrent.ConcurrentHashMap<>();
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private StructureChangeTracker() {}

    public static void register() {
        // compareAndSet keeps a repeated call from attaching every listener a second time.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        // The typed lambda parameters tell addListener which event class each listener takes.
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> record(e));
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> record(e));
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.EntityMultiPlaceEvent e) -> {
            record(e);
            if (e.getLevel() instanceof ServerLevel level) {
                e.getReplacedBlockSnapshots().forEach(snapshot -> mark(level.m_46472_(), snapshot.getPos()));
            }
        });
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.FluidPlaceBlockEvent e) -> record(e));
        MinecraftForge.EVENT_BUS.addListener(StructureChangeTracker::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(StructureChangeTracker::onLevelUnload);
        MinecraftForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> onChunkChanged(e));
        MinecraftForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> onChunkChanged(e));
    }

    public static synchronized void mark(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return;
        }
        // Null arguments are ignored, and a repeated position stays a single entry in the set.
        CHANGES.computeIfAbsent(dimension, ignored -> ConcurrentHashMap.newKeySet()).add(pos.m_121878_());
    }

    public static synchronized boolean isAreaChanged(ResourceKey<Level> dimension, BlockPos minCorner, BlockPos maxCorner) {
        if (dimension == null || minCorner == null || maxCorner == null) {
            return false;
        }
        // An unknown dimension gives null sets and so false.
        return containsChange(CHANGES.get(dimension), minCorner, maxCorner)
                || containsChange(PREVIOUS_CHANGES.get(dimension), minCorner, maxCorner);
    }

    private static boolean containsChange(Set<Long> changes, BlockPos minCorner, BlockPos maxCorner) {
        if (changes == null || changes.isEmpty()) {
            return false;
        }
        // The corners may come in either order and both bounds are inclusive: corners (5,0,2) and
        // (1,3,2) give x 1..5, y 0..3, z 2..2, so a change at (3,1,2) matches.
        int minX = Math.min(minCorner.m_123341_(), maxCorner.m_123341_());
        int minY = Math.min(minCorner.m_123342_(), maxCorner.m_123342_());
        int minZ = Math.min(minCorner.m_123343_(), maxCorner.m_123343_());
        int maxX = Math.max(minCorner.m_123341_(), maxCorner.m_123341_());
        int maxY = Math.max(minCorner.m_123342_(), maxCorner.m_123342_());
        int maxZ = Math.max(minCorner.m_123343_(), maxCorner.m_123343_());
        // Stops at the first hit, so cost grows with the number of changes marked, not with the
        // box size.
        for (long packed : changes) {
            int x = BlockPos.m_121983_(packed);
            int y = BlockPos.m_122008_(packed);
            int z = BlockPos.m_122015_(packed);
            if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void clearAll() {
        CHANGES.clear();
        PREVIOUS_CHANGES.clear();
    }

    public static synchronized void clear(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return;
        }
        CHANGES.remove(dimension);
        PREVIOUS_CHANGES.remove(dimension);
    }

    private static void record(BlockEvent event) {
        // Client levels are skipped.
        if (event.getLevel() instanceof ServerLevel level) mark(level.m_46472_(), event.getPos());
    }

    /** At tick start, moves the current changes into the previous-tick set. */
    private static synchronized void onServerTick(TickEvent.ServerTickEvent event) {
        // END is ignored. Clearing PREVIOUS_CHANGES first drops changes two ticks old, and later
        // marks go into fresh sets.
        if (event.phase == TickEvent.Phase.START) {
            PREVIOUS_CHANGES.clear();
            PREVIOUS_CHANGES.putAll(CHANGES);
            CHANGES.clear();
        }
    }

    private static void onChunkChanged(ChunkEvent event) {
        // Chunk events record nothing here.
        if (event.getLevel() instanceof ServerLevel level) MachineControllerBlockEntity.inputChunkChanged(level, event.getChunk().m_7697_());
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Drops both generations for the unloaded dimension.
        if (event.getLevel() instanceof ServerLevel level) clear(level.m_46472_());
    }
}
