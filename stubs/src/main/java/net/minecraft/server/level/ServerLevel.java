/* Stand-in for Minecraft's ServerLevel: the server's level of one dimension, holding its players; the blocks sent to
   clients (sendBlockUpdated) go out with their block entities' update packets at its next tick, as the game's chunk
   holders broadcast them. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<BlockPos> blocksToSend = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** sendBlockUpdated: the position goes to the watching players at the next tick. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        super.m_7260_(pos, oldState, newState, flags);
        blocksToSend.add(pos.m_7949_());
    }

    /** tick: first the chunk holders' broadcast of the blocks sent since the last tick, then the level's tick. */
    @Override
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        List<BlockPos> sending = List.copyOf(blocksToSend);
        blocksToSend.clear();
        for (BlockPos pos : sending) {
            BlockEntity entity = m_8055_(pos).m_155947_() ? existingBlockEntity(pos) : null;
            Packet<?> packet = entity == null ? null : entity.m_58483_();
            if (packet != null) {
                m_6907_().forEach(player -> player.send(packet));
            }
        }
        super.m_8793_(hasTimeLeft);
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
