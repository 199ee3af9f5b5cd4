package com.brinetec.modularmachinery.common.assembly;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Static registry of in-flight assemblies, kept in a {@link ConcurrentHashMap} (not persisted).
 *
 * <p>The same controller position can only have one live assembly per dimension at a time.
 */
public final class MachineAssemblyManager {

    /** Composite key — dimension + controller position. */
    private record Location(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * In memory only, so every in-flight assembly is lost when the server stops.
     */
    private static final Map<Location, MachineAssembly> ASSEMBLIES = new ConcurrentHashMap<>();

    private MachineAssemblyManager() {}

    /** Registers the assembly at (dimension, controller), replacing any previous one there. */
    public static void add(MachineAssembly assembly) {
        // Replaces silently; callers check exists() first to keep one assembly per controller.
        ASSEMBLIES.put(new Location(assembly.dimension(), assembly.ctrlPos()), assembly);
    }

    public static boolean exists(ResourceKey<Level> dimension, BlockPos controllerPos) {
        return ASSEMBLIES.containsKey(new Location(dimension, controllerPos));
    }

    /** Returns the player's currently-live assemblies. */
    public static List<MachineAssembly> ofPlayer(UUID playerId) {
        // A linear scan over all assemblies. It returns a new list, so callers may remove entries
        // while iterating.
        return ASSEMBLIES.values().stream()
                .filter(a -> a.playerId().equals(playerId))
                .collect(Collectors.toList());
    }

    public static void remove(ResourceKey<Level> dimension, BlockPos controllerPos) {
        ASSEMBLIES.remove(new Location(dimension, controllerPos));
    }

    /** Removes every assembly belonging to the player — used on logout. */
    public static void removeAllOf(UUID playerId) {
        // Removes entries one by one through the concurrent map's entry-set view.
        ASSEMBLIES.entrySet().removeIf(e -> e.getValue().playerId().equals(playerId));
    }

    /** Snapshot of all live assemblies. */
    public static Collection<MachineAssembly> view() {
        // An immutable copy; later adds and removals don't show up in it.
        return List.copyOf(ASSEMBLIES.values());
    }
}
