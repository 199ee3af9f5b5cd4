/*
 * The block entity of a placed upgrade bus. Its tier is the block's TYPE state, and the tier's slot
 * count is the COMMON config value upgrade-bus.<tier>.max-upgrade_slot. Its slots take only items
 * that some upgrade definition maps (UpgradeRegistry). upgrades() reads the slots through
 * UpgradeEffects.read on every call (at most 18 slots), so it always follows the slots and the
 * loaded definitions; a formed machine
 * lists the buses in its structure and takes modifiers(machineId) of each. Scripts keep data per
 * upgrade id here (upgradeCustomData / setUpgradeCustomData), saved with the bus.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.menu.UpgradeBusMenu;
import com.brinetec.modularmachinery.upgrade.UpgradeBusUtility;
import com.brinetec.modularmachinery.upgrade.UpgradeEffects;
import com.brinetec.modularmachinery.upgrade.UpgradeRegistry;
import com.brinetec.modularmachinery.upgrade.UpgradeStack;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

public class UpgradeBusBlockEntity extends BlockEntity implements UpgradeBusUtility, MenuProvider {
    private static final String TAG_ITEMS = "items";
    private static final String TAG_UPGRADE_DATA = "upgradeData";

    /** The configured slot count when the bus was made; slots past it only keep what an older save held. */
    private final int slots;
    private final ItemStackHandler items;
    private final Map<ResourceLocation, CompoundTag> upgradeData = new LinkedHashMap<>();
    private LazyOptional<IItemHandler> itemCapability;

    public UpgradeBusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.UPGRADE_BUS_ENTITY.get(), pos, state);
        this.slots = slotsFor(tierOf(state));
        this.items = new BusItems(slots);
        this.itemCapability = LazyOptional.of(() -> items);
    }

    private static UpgradeBusTier tierOf(BlockState state) {
        return state.m_61138_(UpgradeBusBlock.TYPE) ? state.m_61143_(UpgradeBusBlock.TYPE) : UpgradeBusTier.NORMAL;
    }

    /** The tier's slot count from the config (its default before the config loads), at least 1. */
    public static int slotsFor(UpgradeBusTier tier) {
        return Math.max(1, Math.min(ModConfig.MAX_UPGRADE_SLOTS_LIMIT, ModConfig.maxUpgradeSlots(tier)));
    }

    /** The tier the block's TYPE state names; NORMAL for a state without it. */
    public UpgradeBusTier tier() {
        return tierOf(m_58900_());
    }

    public ItemStackHandler items() {
        return items;
    }

    @Override
    public UpgradeStack.Bag upgrades() {
        return UpgradeEffects.read(items);
    }

    /** The data scripts stored for the upgrade, or a new empty tag; callers copy before changing it. */
    public CompoundTag upgradeCustomData(ResourceLocation upgrade) {
        CompoundTag data = upgradeData.get(upgrade);
        return data == null ? new CompoundTag() : data;
    }

    public void setUpgradeCustomData(ResourceLocation upgrade, CompoundTag data) {
        if (data == null || data.m_128456_()) upgradeData.remove(upgrade);
        else upgradeData.put(upgrade, data.m_6426_());
        m_6596_();
    }

    /** Opens the bus's screen for a player on the server; the position and slot count go along for the client. */
    public void open(Player player) {
        if (player instanceof ServerPlayer server && f_58857_ != null && !f_58857_.f_46443_) {
            NetworkHooks.openScreen(server, this, buf -> {
                buf.m_130064_(f_58858_);
                buf.m_130130_(items.getSlots());
            });
        }
    }

    // --- menu ---

    @Override
    public Component m_5446_() {
        return Component.m_237115_(UpgradeBusMenu.TITLE_KEY);
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new UpgradeBusMenu(id, inventory, this);
    }

    // --- capabilities ---

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        if (!m_58901_() && capability == ForgeCapabilities.ITEM_HANDLER) return itemCapability.cast();
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemCapability = LazyOptional.of(() -> items);
    }

    // --- saving ---

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(TAG_ITEMS, items.serializeNBT());
        if (!upgradeData.isEmpty()) {
            CompoundTag data = new CompoundTag();
            upgradeData.forEach((id, value) -> data.m_128365_(id.toString(), value.m_6426_()));
            tag.m_128365_(TAG_UPGRADE_DATA, data);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_(TAG_ITEMS)) {
            // Read at the saved size, then kept at no fewer than the configured slots, so a lowered
            // config never deletes installed upgrades (the extra slots only give them back).
            ItemStackHandler saved = new ItemStackHandler();
            saved.deserializeNBT(tag.m_128469_(TAG_ITEMS));
            int size = slots;
            for (int i = 0; i < saved.getSlots(); i++) if (!saved.getStackInSlot(i).m_41619_()) size = Math.max(size, i + 1);
            ((BusItems) items).load(saved, size);
        }
        upgradeData.clear();
        CompoundTag data = tag.m_128469_(TAG_UPGRADE_DATA);
        for (String key : data.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id != null) upgradeData.put(id, data.m_128469_(key).m_6426_());
        }
    }

    /** The slots: upgrade items only, within the configured count; every change marks the bus. */
    private final class BusItems extends ItemStackHandler {
        BusItems(int size) {
            super(size);
        }

        void load(ItemStackHandler saved, int size) {
            setSize(size);
            for (int i = 0; i < Math.min(size, saved.getSlots()); i++) stacks.set(i, saved.getStackInSlot(i));
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot < slots && UpgradeRegistry.isUpgrade(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    }
}
