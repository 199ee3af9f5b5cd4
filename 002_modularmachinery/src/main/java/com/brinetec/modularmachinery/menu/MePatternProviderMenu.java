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
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Container menu for the ME Pattern Provider GUI.
 *
 * <p>The container slots are ghost slots mirroring the provider's patterns; shift+click
 * moves nothing. The snapshot of the pattern list and work mode is compared against the
 * last one sent, so the menu only syncs the client when something changed.
 */
public final class MePatternProviderMenu extends AbstractContainerMenu {

    /** Translation key of the provider name. */
    public static final String TITLE_KEY = "block.modular_machinery_reborn.me_pattern_provider";

    /** Number of pattern slots shown (four rows of nine). */
    public static final int PATTERN_SLOTS = 36;

    /**
     * Count of player inventory slots added after the pattern slots: 27 main plus 9 hotbar.
     */
    private static final int PLAYER_SLOTS = 36;

    private final MePatternProviderBlockEntity provider;
    private final Inventory inventory;
    private String lastSnapshot = "";
    private List<ItemStack> clientPatterns = new ArrayList<>();
    private MePatternProviderBlockEntity.WorkMode clientWorkMode = MePatternProviderBlockEntity.WorkMode.DEFAULT;

    /**
     * Pattern slots take menu indices 0 to 35 and player slots follow from 36, so the order of the
     * add loops fixes every menu slot index.
     */
    public MePatternProviderMenu(int windowId, Inventory inventory, MePatternProviderBlockEntity provider) {
        super(ModMenus.ME_PATTERN_PROVIDER.get(), windowId);
        this.provider = provider;
        this.inventory = inventory;
        // Copied so the menu holds its own list, which changes only through setClientPatterns.
        this.clientPatterns = new ArrayList<>(provider.patternsView());
        this.clientWorkMode = provider.workMode();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // Slots step 18 pixels, so row 3, column 8 is index 35 at x 152, y 82.
                m_38897_(new Slot(new SimpleContainer(PATTERN_SLOTS), col + row * 9,
                        8 + col * 18, 28 + row * 18) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        // Both overrides answer false for every stack and player, so these slots
                        // only display patterns.
                        return false;
                    }

                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }
                });
            }
        }
        addPlayerSlots(inventory, 114);
    }

    /** Client-side constructor; the provider is looked up from the block position in the buffer. */
    public MePatternProviderMenu(int windowId, Inventory inventory, FriendlyByteBuf data) {
        // The buffer must begin with the block position; a different block entity there makes the
        // cast throw, and none at all fails in the other constructor.
        this(windowId, inventory,
                (MePatternProviderBlockEntity) inventory.f_35978_.m_9236_().m_7702_(data.m_130135_()));
    }

    private void addPlayerSlots(Inventory inventory, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory rows use inventory indices 9 to 35; with top 114 they sit at y
                // 114, 132 and 150.
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 sit at top + 58, y 172 here, 4 pixels below the end of the
            // last main row.
            m_38897_(new Slot(inventory, col, 8 + col * 18, top + 58));
        }
    }

    /** The provider this container exposes. */
    public MePatternProviderBlockEntity provider() {
        return provider;
    }

    /** The currently displayed patterns: server-authoritative on the server, the last synced ones on the client. */
    public List<ItemStack> clientPatterns() {
        return clientPatterns;
    }

    public void setClientPatterns(List<ItemStack> patterns) {
        this.clientPatterns = new ArrayList<>(patterns);
    }

    /** The currently displayed work mode; mirrored on the client via the pattern-sync packet. */
    public MePatternProviderBlockEntity.WorkMode clientWorkMode() {
        return clientWorkMode;
    }

    public void setClientWorkMode(int ordinal) {
        MePatternProviderBlockEntity.WorkMode[] modes =
                MePatternProviderBlockEntity.WorkMode.values();
        // Any ordinal outside 0 to length minus 1, such as -1, falls back to DEFAULT.
        this.clientWorkMode = ordinal >= 0 && ordinal < modes.length
                ? modes[ordinal]
                : MePatternProviderBlockEntity.WorkMode.DEFAULT;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_; // The slots are ghost entries; nothing is transferred.
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the provider isn't m_58901_, shares the player's level,
        // and m_20238_ to Vec3.m_82512_ of its position stays within 64.0.
        return !provider.m_58901_()
                && player.m_9236_() == provider.m_58904_()
                && player.m_20238_(Vec3.m_82512_(provider.m_58899_())) <= 64.0;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // Only the server side compares and sends; the client menu gets its state through the
        // packet.
        if (inventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            // Each pattern's NBT is joined with ';' and the work mode ordinal appended, so a
            // changed pattern or a changed mode alone triggers a send.
            String snapshot = provider.patternsView().stream()
                    .map(stack -> stack.m_41739_(new CompoundTag()).toString())
                    .collect(Collectors.joining(";")) + provider.workMode().ordinal();
            // Nothing is sent while the snapshot is unchanged, so repeated calls on an idle menu
            // cost no traffic.
            if (!snapshot.equals(lastSnapshot)) {
                lastSnapshot = snapshot;
                MePatternSyncPacket.sendTo(serverPlayer, provider.m_58899_(), provider.patternsView(), provider.workMode().ordinal());
            }
        }
    }
}
