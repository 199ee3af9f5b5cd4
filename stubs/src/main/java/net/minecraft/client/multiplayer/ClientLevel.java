/* Stand-in for Minecraft's ClientLevel: the client's world. In this one-process host it is a client-side view of the
   server level it mirrors: block states, fluids, entities, players, recipes and time are read from that level (what
   the game's sync packets would have copied). Block entities are the client's own, as in the game: made from the
   chunk data (each server entity's update tag) when the level is joined, made empty for a block placed later, and
   kept by the update packets the server sends (ClientPacketListener). */
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level {
    private final Level backing;

    public ClientLevel(Level backing) {
        super(new ClientLevelData(backing.m_46791_(), false, false), backing.m_46472_(), backing.m_9598_(),
                backing.m_204156_(), backing::m_46473_, true, false, 0L, 512);
        this.backing = backing;
        for (BlockEntity server : backing.blockEntities()) {
            BlockEntity own = m_7702_(server.m_58899_());
            CompoundTag tag = server.m_5995_();
            if (own != null && own.m_58903_() == server.m_58903_() && !tag.m_128456_()) {
                own.handleUpdateTag(tag);
            }
        }
    }

    /** Stand-in read-back: the server level this client level mirrors. */
    public Level backing() {
        return backing;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return backing.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return backing.m_6425_(pos);
    }

    /**
     * getBlockEntity: the client's own entity, kept while the block (read from the server's level) still takes it, as
     * the game's block update packets keep it; one is made for a block that takes one and has none.
     */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity own = existingBlockEntity(pos);
        BlockState state = m_8055_(pos);
        if (own != null && !own.m_58903_().m_155262_(state)) {
            m_46747_(pos);
        } else if (own != null && own.m_58900_() != state) {
            own.m_155250_(state);
        }
        return super.m_7702_(pos);
    }

    @Override
    public boolean m_46749_(BlockPos pos) {
        return backing.m_46749_(pos);
    }

    @Override
    public RecipeManager m_7465_() {
        return backing.m_7465_();
    }

    @Override
    public long m_46467_() {
        return backing.m_46467_();
    }

    @Override
    public long m_46468_() {
        return backing.m_46468_();
    }

    @Override
    public List<? extends Player> m_6907_() {
        return backing.m_6907_();
    }

    @Override
    public Entity m_6815_(int id) {
        return backing.m_6815_(id);
    }

    public static class ClientLevelData implements WritableLevelData {
        private final boolean hardcore;
        private final boolean isFlat;
        private Difficulty difficulty;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }

        @Override
        public boolean m_5466_() {
            return hardcore;
        }

        @Override
        public Difficulty m_5472_() {
            return difficulty;
        }

        /** setDifficulty. */
        public void m_104851_(Difficulty value) {
            difficulty = value;
        }
    }
}
