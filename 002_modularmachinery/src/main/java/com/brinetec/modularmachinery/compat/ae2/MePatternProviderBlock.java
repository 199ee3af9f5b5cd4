/*
 * Opens the pattern provider's menu when the block is used with the main hand, and carries the
 * provider's patterns and work mode onto the dropped item when the block is broken. The block
 * entity comes from the registered provider type in ModBlocks. On use the server opens the screen
 * first, then sends the patterns and mode to that player. On drop, the loot-context block entity
 * supplies the data, which is written into the BlockEntityTag of each matching drop.
 */
package com.brinetec.modularmachinery.compat.ae2;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.network.MePatternSyncPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * ME pattern provider block: right-click opens the provider screen,
 * and its item drop keeps the patterns and work mode of {@link MePatternProviderBlockEntity}.
 */
public class MePatternProviderBlock extends Block implements EntityBlock {

    /**
     * Translation key used as the menu title.
     */
    public static final String TITLE_KEY = "block.modular_machinery_reborn.me_pattern_provider";

    public MePatternProviderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlocks.ME_PATTERN_PROVIDER_ENTITY.get().m_155264_(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Both conditions must hold: main hand, and a provider block entity at the position.
        if (hand == InteractionHand.MAIN_HAND && level.m_7702_(pos) instanceof MePatternProviderBlockEntity provider) {
            if (!level.f_46443_) {
                // Runs only on the server, where the ServerPlayer cast holds; the sync packet is
                // sent after the screen opens, with the mode as its ordinal.
                NetworkHooks.openScreen((ServerPlayer) player, new SimpleMenuProvider((id, inv, p) -> new MePatternProviderMenu(id, inv, provider), Component.m_237115_(TITLE_KEY)), pos);
                // Open the screen, then send the current patterns + work mode.
                MePatternSyncPacket.sendTo((ServerPlayer) player, pos, provider.patternsView(), provider.workMode().ordinal());
            }
            // Yields success on the client and consume on the server, so the interaction counts on
            // both sides.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Tell the player explicitly rather than failing silently.
        if (!level.f_46443_) {
            // Any use not handled above, off-hand included, gets this message on the server.
            player.m_213846_(Component.m_237115_("screen.modular_machinery_reborn.me_pattern_provider.no_block_entity"));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.m_49635_(state, params);
        // Without a block entity in the loot context the instanceof test fails and the drops
        // return unchanged.
        BlockEntity blockEntity = params.m_287159_(LootContextParams.f_81462_);
        if (blockEntity instanceof MePatternProviderBlockEntity provider) {
            // Write the provider's patterns + work mode into the dropped block item's BlockEntityTag.
            ListTag patterns = new ListTag();
            // The list is built once and reused for every matching drop.
            for (ItemStack pattern : provider.patternsView()) {
                patterns.add(pattern.m_41739_(new CompoundTag()));
            }
            for (ItemStack drop : drops) {
                // Only drops of this block's own item get the data; other drops are left as they
                // are.
                if (drop.m_150930_(m_5456_())) {
                    CompoundTag blockEntityData = drop.m_41698_("BlockEntityTag");
                    // Each drop receives its own copy, so no two stacks share one list.
                    blockEntityData.m_128365_("patterns", patterns.m_6426_());
                    blockEntityData.m_128344_("work_mode", (byte) provider.workMode().ordinal());
                }
            }
        }
        return drops;
    }
}
