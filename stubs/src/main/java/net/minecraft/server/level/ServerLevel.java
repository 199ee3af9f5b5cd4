/* Stand-in for Minecraft's ServerLevel: the server's level of one dimension, holding its players. */
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** players: the players in this level. */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** addNewPlayer: the player joins this level and ticks with it. */
    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    /** Takes the player out of this level at once (logout, respawn, another dimension). */
    public void removePlayer(ServerPlayer player) {
        removeEntityNow(player);
    }
}
