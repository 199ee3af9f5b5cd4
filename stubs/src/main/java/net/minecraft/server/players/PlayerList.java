/* Stand-in for Minecraft's PlayerList: the players on the server, their joining, leaving, respawning and operator status. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getServer. */
    public MinecraftServer m_7873_() {
        return server;
    }

    /** Logs a player of this name in (offline-mode id); see {@link #join(GameProfile, ServerLevel)}. */
    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return join(new GameProfile(id, name), server.m_129783_());
    }

    /**
     * Logs a player in, as placeNewPlayer does: the player joins the level at its origin, the profile is
     * cached, then OnDatapackSyncEvent and PlayerLoggedInEvent are posted on the game bus.
     */
    public ServerPlayer join(GameProfile profile, ServerLevel level) {
        ServerPlayer player = new ServerPlayer(server, level, profile);
        server.m_129927_().m_10991_(profile);
        players.add(player);
        level.m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** remove: the player logs out (PlayerLoggedOutEvent first, then the open menu closes). */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_6915_();
        player.m_284548_().removePlayer(player);
        players.remove(player);
    }

    /** respawn: a new player object takes the old one's place (keeping the inventory when keepAll). */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepAll) {
        players.remove(player);
        player.m_284548_().removePlayer(player);
        ServerLevel level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, player.m_36316_());
        if (keepAll) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                fresh.m_150109_().m_6836_(i, player.m_150109_().m_8020_(i).m_41777_());
            }
        }
        fresh.m_150110_().f_35937_ = player.m_150110_().f_35937_;
        players.add(fresh);
        level.m_8834_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepAll));
        return fresh;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return List.copyOf(players);
    }

    /** getPlayer by id. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByName. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerCount. */
    public int m_11309_() {
        return players.size();
    }

    /** op: the profile gets the server's operator permission level. */
    public void m_5749_(GameProfile profile) {
        ops.add(profile.getId());
    }

    /** deop. */
    public void m_5750_(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** isOp. */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** broadcastSystemMessage. */
    public void m_240416_(Component message, boolean actionBar) {
        server.m_213846_(message);
        for (ServerPlayer player : players) {
            player.m_5661_(message, actionBar);
        }
    }

    /** Logs every player out (the server stops). */
    public void m_11302_() {
        for (ServerPlayer player : List.copyOf(players)) {
            m_11286_(player);
        }
    }
}
