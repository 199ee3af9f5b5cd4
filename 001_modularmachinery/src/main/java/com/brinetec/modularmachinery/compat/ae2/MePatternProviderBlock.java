/*
 * Defines the block for an ME pattern provider: it creates the provider block entity and records
 * the placing player as network owner. On use, a sneak-use with a memory card saves this
 * provider's location to the card; otherwise a main-hand use opens the provider menu and sends a
 * pattern sync packet. A ticker runs serverTick only where f_46443_ is false. Broken blocks carry
 * the entity's dropContents on the dropped item.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.implementations.items.IMemoryCard;

import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.network.MePatternSyncPacket;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public class MePatternProviderBlock extends Block implements EntityBlock {

	/**
	 * Serves as both the screen title key and the name stored on memory cards, so changing it
	 * affects both.
	 */
	public static final String TITLE_KEY = "block.modular_machinery_reborn.me_pattern_provider";

	public MePatternProviderBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// Every position gets a fresh entity from the registered ME_PATTERN_PROVIDER_ENTITY type.
		return ModBlocks.ME_PATTERN_PROVIDER_ENTITY.get().m_155264_(pos, state);
	}

	@Override
	public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.m_6402_(level, pos, state, placer, stack);
		// The owner is set only when f_46443_ is false, the placer is a Player and the entity at
		// pos is a provider; any other placer leaves the owner unset.
		if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof MePatternProviderBlockEntity provider) {
			provider.setNetworkOwner(player);
		}
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		ItemStack held = player.m_21120_(hand);
		// Sneak-use with a memory card stores this provider's position and dimension on the card
		if (held.m_41720_() instanceof IMemoryCard card && player.m_6144_()) {
			// The card is written only when f_46443_ is false and m_36326_ holds, but the early
			// return below still happens in every case.
			if (!level.f_46443_ && player.m_36326_()) {
				CompoundTag data = new CompoundTag();
				// The position is packed into one long via m_121878_, and the dimension is stored
				// as the string form of the level key's location.
				data.m_128356_("position", pos.m_121878_());
				data.m_128359_("dimension", level.m_46472_().m_135782_().toString());
				card.setMemoryCardContents(held, TITLE_KEY, data);
				player.m_5661_(Component.m_237115_("gui.modular_machinery_reborn.mepatternprovider.saved"), false);
			}
			// Returning here means a sneak-use with a card never falls through to opening the
			// menu.
			return InteractionResult.m_19078_(level.f_46443_);
		}
		if (hand == InteractionHand.MAIN_HAND && level.m_7702_(pos) instanceof MePatternProviderBlockEntity provider) {
			if (!level.f_46443_) {
				NetworkHooks.openScreen((ServerPlayer) player, new SimpleMenuProvider((id, inv, p) -> new MePatternProviderMenu(id, inv, provider), Component.m_237115_(TITLE_KEY)), pos);
				// The sync packet follows the screen opening so the client menu receives the
				// patterns and work mode; the mode is sent as an ordinal, so both sides depend on
				// the enum's order.
				MePatternSyncPacket.sendTo((ServerPlayer) player, pos, provider.patternsView(), provider.workMode().ordinal());
			}
		} else if (!level.f_46443_) {
			// Reached whenever the condition above fails while f_46443_ is false.
			player.m_213846_(Component.m_237115_("screen.modular_machinery_reborn.me_pattern_provider.no_block_entity"));
		}
		return InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		// Any other type, or a level with f_46443_ set, gets null, so serverTick runs only in the
		// branch that casts be to the provider.
		return !level.f_46443_ && type == ModBlocks.ME_PATTERN_PROVIDER_ENTITY.get()
			? ((l, p, s, be) -> ((MePatternProviderBlockEntity) be).serverTick()) : null;
	}

	@Override
	public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
		List<ItemStack> drops = new ArrayList<>(super.m_49635_(state, params));
		// Keep the provider's contents on the dropped block item
		if (params.m_287159_(LootContextParams.f_81462_) instanceof MePatternProviderBlockEntity provider) {
			for (ItemStack drop : drops) {
				// Only stacks of this block's own item receive the tag, and it replaces any
				// BlockEntityTag already on them.
				if (drop.m_150930_(m_5456_())) {
					drop.m_41784_().m_128365_("BlockEntityTag", provider.dropContents());
				}
			}
		}
		return drops;
	}

}
