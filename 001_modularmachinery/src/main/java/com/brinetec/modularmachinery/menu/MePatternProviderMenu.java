/*
 * Container for the ME pattern provider. It holds, in index order, a 4×9 grid of inert placeholder
 * slots, two manual slots backed by the provider's storage, and the player inventory. The
 * placeholders hold nothing, so the pattern list, work mode and buffer summary are kept in
 * client-side fields set through the public setters. On the server, each change broadcast builds a
 * text snapshot of patterns, mode and the current buffer page's summary. It sends a packet only
 * when that snapshot differs from the previous one.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.network.MePatternSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.SlotItemHandler;

public final class MePatternProviderMenu extends AbstractContainerMenu {
    public static final String TITLE_KEY = "block.modular_machinery_reborn.me_pattern_provider";
    public static final int PATTERN_SLOTS = 4 * 9;
    private static final int PLAYER_SLOTS = 36;
    private final MePatternProviderBlockEntity provider;
    private final Inventory inventory;
    /**
     * Last snapshot sent. It starts empty and every snapshot contains the mode ordinal, so the
     * first broadcast always sends.
     */
    private String lastSnapshot = "";
    private int bufferPage;
    /**
     * When true, the placeholder pattern slots report inactive, which hides the grid.
     */
    private boolean clientBufferView;

    public void setClientBufferView(boolean visible) {
        clientBufferView = visible;
    }

    public void setBufferPage(int page) {
        // Negative pages clamp to 0 (for example -3 becomes 0); no upper bound is applied here.
        bufferPage = Math.max(0, page);
    }

    public CompoundTag bufferSummary() {
        // Summary for the current page, the same one folded into the change snapshot.
        return provider.summary(bufferPage);
    }

    private CompoundTag clientSummary = new CompoundTag();

    public void setClientSummary(CompoundTag tag) {
        // Stores a copy, so later edits to the caller's tag leave the stored summary unchanged.
        clientSummary = tag.m_6426_();
    }

    public CompoundTag clientSummary() {
        return clientSummary;
    }

    private List<ItemStack> clientPatterns = new ArrayList<>();
    private MePatternProviderBlockEntity.WorkMode clientWorkMode = MePatternProviderBlockEntity.WorkMode.DEFAULT;

    public MePatternProviderMenu(int windowId, Inventory inventory, MePatternProviderBlockEntity provider) {
        super(ModMenus.ME_PATTERN_PROVIDER.get(), windowId);
        this.provider = provider;
        this.inventory = inventory;
        // Seeds the client fields straight from the provider; the summary here is the provider's
        // summary with no page argument.
        this.clientPatterns = new ArrayList<>(provider.patternsView());
        this.clientWorkMode = provider.workMode();
        this.clientSummary = provider.summary();
        // One shared placeholder container backs all 36 pattern slots (indices 0–35). It is never
        // filled here, and the slots refuse placement and pickup.
        var placeholders = new SimpleContainer(PATTERN_SLOTS);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(placeholders, col + row * 9, 8 + col * 18, 28 + row * 18) {
                    @Override
                    public boolean m_6659_() {
                        return !clientBufferView;
                    }

                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }
                });
            }
        }
        for (int i = 0; i < 2; i++) {
            // Manual slots 36 and 37, at x 184 and 202, wrap the storage's manualItems handler and
            // block both insert and remove while the storage reports pending.
            m_38897_(new SlotItemHandler(provider.storage().manualItems, i, 184 + i * 18, 35) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return !provider.storage().pending();
                }

                @Override
                public boolean m_8010_(Player player) {
                    return !provider.storage().pending();
                }
            });
        }
        // Player inventory follows at indices 38–73, with its top at y 114.
        addPlayerSlots(inventory, 114);
    }

    public MePatternProviderMenu(int windowId, Inventory inventory, FriendlyByteBuf data) {
        this(windowId, inventory, (MePatternProviderBlockEntity) inventory.f_35978_.m_9236_().m_7702_(data.m_130135_()));
    }

    private void addPlayerSlots(Inventory inventory, int top) {
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) m_38897_(new Slot(inventory, col, 8 + col * 18, top + 58));
    }
    public MePatternProviderBlockEntity provider() { return provider; }
    public List<ItemStack> clientPatterns() { return clientPatterns; }
    /**
     * Copies the list so later changes to the caller's list do not reach it; the stacks inside are
     * shared.
     */
    public void setClientPatterns(List<ItemStack> patterns) { clientPatterns = new ArrayList<>(patterns); }
    public MePatternProviderBlockEntity.WorkMode clientWorkMode() { return clientWorkMode; }
    public void setClientWorkMode(int ordinal) {
        var modes = MePatternProviderBlockEntity.WorkMode.values();
        // Out-of-range ordinals, such as -1 or values().length, fall back to DEFAULT.
        clientWorkMode = ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : MePatternProviderBlockEntity.WorkMode.DEFAULT;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Pattern placeholders and indices past the end never transfer.
        if (index < PATTERN_SLOTS || index >= f_38839_.size()) return ItemStack.f_41583_;
        var slot = f_38839_.get(index);
        // The pickup check keeps shift-click from draining manual slots while the storage is
        // pending.
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        var stack = slot.m_7993_(); var original = stack.m_41777_();
        // Manual slots empty into the player inventory from its end, and player slots fill the two
        // manual slots from the front. Each target slot's insert check still applies, so pending
        // blocks this direction too.
        if (index < PATTERN_SLOTS + 2) {
            if (!m_38903_(stack, PATTERN_SLOTS + 2, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, PATTERN_SLOTS, PATTERN_SLOTS + 2, false)) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        // Notifies the source slot that the player took the moved stack, then returns the copy
        // taken before the move.
        slot.m_142406_(player, stack);
        return original;
    }
    /**
     * Valid while the provider exists, shares the player's level, and is within 8 blocks of its
     * centre.
     */
    @Override public boolean m_6875_(Player player) { return !provider.m_58901_() && player.m_9236_() == provider.m_58904_() && player.m_20238_(Vec3.m_82512_(provider.m_58899_())) <= 64.0; }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // Only the server side, where the menu's player is a ServerPlayer, sends sync packets.
        if (!(inventory.f_35978_ instanceof ServerPlayer player)) return;
        // Each pattern is saved to NBT text and joined with ';', then followed by the mode ordinal
        // and the current page's summary text. Any change, including a summary-only one, resends
        // patterns and mode, though the summary itself is not in the packet.
        String snapshot = provider.patternsView().stream().map(s -> s.m_41739_(new CompoundTag()).toString()).collect(Collectors.joining(";")) + provider.workMode().ordinal() + bufferSummary().toString();
        if (!snapshot.equals(lastSnapshot)) { lastSnapshot = snapshot; MePatternSyncPacket.sendTo(player, provider.m_58899_(), provider.patternsView(), provider.workMode().ordinal()); }
    }
}
