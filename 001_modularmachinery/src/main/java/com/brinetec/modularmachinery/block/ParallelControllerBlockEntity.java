/*
 * The block entity of a placed parallel controller. Its tier is the block's TYPE state, and the
 * tier's limit is the COMMON config value parallel-controller.<tier>.max-parallelism. It holds the
 * parallelism the player set in its screen (ParallelControllerUpdatePacket); until one is set it
 * gives the whole limit. A formed machine adds up the parallelism() of the controllers in its
 * structure (MachineControllerBlockEntity.parallelCeiling), so a changed value counts from the
 * next recipe the machine starts.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.machine.ParallelController;
import com.brinetec.modularmachinery.menu.ParallelControllerMenu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

public class ParallelControllerBlockEntity extends BlockEntity implements ParallelController, MenuProvider {
    private static final String TAG_PARALLELISM = "parallelism";

    /** The value the player set; null until then, which means the tier's whole limit. */
    @Nullable
    private Integer parallelism;

    public ParallelControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.PARALLEL_CONTROLLER_ENTITY.get(), pos, state);
    }

    /** The tier the block's TYPE state names; NORMAL for a state without it. */
    public ParallelControllerTier tier() {
        BlockState state = m_58900_();
        return state.m_61138_(ParallelControllerBlock.TYPE)
                ? state.m_61143_(ParallelControllerBlock.TYPE) : ParallelControllerTier.NORMAL;
    }

    /** The parallelism in effect: the set value (the limit when unset), within 1 and the tier's limit. */
    @Override
    public int parallelism() {
        int max = maxParallelism();
        return parallelism == null ? max : Math.max(1, Math.min(parallelism, max));
    }

    /** The tier's limit from the config (its default before the config loads). */
    @Override
    public int maxParallelism() {
        return Math.max(1, ModConfig.maxParallelism(tier()));
    }

    /**
     * Sets the parallelism, kept within 1 and the tier's limit, and returns the value in effect.
     * A value above the limit is stored as the limit, so a later higher limit doesn't raise it.
     */
    public int setParallelism(int value) {
        int capped = Math.max(1, Math.min(value, maxParallelism()));
        if (parallelism == null || parallelism != capped) {
            parallelism = capped;
            m_6596_();
            if (f_58857_ != null && !f_58857_.f_46443_) {
                f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            }
        }
        return capped;
    }

    /** Opens the controller's screen for a player on the server; the position goes along for the client. */
    public void open(Player player) {
        if (player instanceof ServerPlayer server && f_58857_ != null && !f_58857_.f_46443_) {
            NetworkHooks.openScreen(server, this, f_58858_);
        }
    }

    // --- menu ---

    @Override
    public Component m_5446_() {
        return Component.m_237115_(ParallelControllerMenu.TITLE_KEY);
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new ParallelControllerMenu(id, inventory, this);
    }

    // --- saving and syncing ---

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (parallelism != null) tag.m_128405_(TAG_PARALLELISM, parallelism);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        parallelism = tag.m_128441_(TAG_PARALLELISM) ? Math.max(1, tag.m_128451_(TAG_PARALLELISM)) : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
