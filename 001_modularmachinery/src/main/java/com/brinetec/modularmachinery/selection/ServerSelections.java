/*
 * Keeps one in-memory construct session per player UUID in a static, unsynchronized HashMap, tied
 * to the dimension it was created in. Every lookup goes through get, which silently replaces the
 * session when the player's current dimension differs, so selections never carry across
 * dimensions. Forge event handlers drop entries on logout, dimension change and respawn, and clear
 * them all when the server stops. Dimension change and respawn also push an empty state to the
 * client.
 */
package com.brinetec.modularmachinery.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/** Server-side non-persistent Machine Construct Tool sessions. */
public final class ServerSelections {
    /**
     * Pairs a session with the dimension it belongs to, so a stale entry can be detected on the
     * next lookup.
     */
    private record Bound(ResourceKey<Level> dimension, ConstructSession session) {
    }

    private static final Map<UUID, Bound> SELECTIONS = new HashMap<>();

    private ServerSelections() {
    }

    public static StructureSelection get(Player player) {
        return get(player.m_20148_(), player.m_9236_().m_46472_());
    }

    /**
     * A missing entry or a dimension mismatch yields a fresh ConstructSession, and the old one's
     * selection and undo history are discarded.
     */
    static StructureSelection get(UUID playerId, ResourceKey<Level> dimension) {
        Bound bound = SELECTIONS.get(playerId);
        if (bound == null || !bound.dimension().equals(dimension)) {
            bound = new Bound(dimension, new ConstructSession());
            SELECTIONS.put(playerId, bound);
        }
        return bound.session().selection;
    }

    /**
     * Calling get first guarantees an entry exists for the current dimension, so the map lookup
     * below never returns null.
     */
    public static ConstructSession session(Player player) {
        get(player);
        return SELECTIONS.get(player.m_20148_()).session();
    }

    public static StructureSelection toggle(Player player, BlockPos pos) {
        StructureSelection selection = get(player);
        selection.toggle(pos.m_7949_());
        return selection;
    }

    /**
     * A null player is ignored, so event handlers need no null check.
     */
    public static void purge(Player player) {
        if (player != null) SELECTIONS.remove(player.m_20148_());
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        purge(event.getEntity());
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearAndSync(event.getEntity());
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearAndSync(event.getEntity());
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        SELECTIONS.clear();
    }

    /**
     * Purging first means the next get creates an empty session. The sync then sends zero and
     * empty strings so the client display matches.
     */
    private static void clearAndSync(Player player) {
        purge(player);
        if (player instanceof ServerPlayer serverPlayer) {
            ConstructToolService.sync(serverPlayer, false, 0, "", "");
        }
    }
}
