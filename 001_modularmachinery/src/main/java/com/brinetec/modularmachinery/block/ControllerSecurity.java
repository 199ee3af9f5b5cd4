/*
 * Decides whether a player may break or place a controller, and stores the owner as a UUID string
 * under the "owner" key of a tag or an item stack. The break handler acts only on a ServerLevel
 * and only for states resolving to a MachineControllerBlock. It cancels the event when canBreak
 * refuses.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.config.ModConfig;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Pure controller-security policy, plus event-edge ownership I/O for the protection listeners.
 * Fail-open by contract: any missing side, absent owner, or disabled toggle permits the
 * operation, so this can never make unowned content un-removable.
 */
public final class ControllerSecurity {
    public static final String OWNER_TAG = "owner";

    private ControllerSecurity() {
    }

    /**
     * Any one permissive input wins. Example: with security enabled, a non-creative player B and
     * owner A, the result is false; the same call with a null player is true.
     */
    public static boolean canBreak(boolean enabled, boolean creative, @Nullable UUID owner, @Nullable java.util.UUID player) {
        return !enabled || creative || owner == null || player == null || owner.equals(player);
    }

    /** Ownership is shared by construction/removal permission. */
    public static boolean canPlace(boolean enabled, boolean creative, @Nullable UUID owner, @Nullable java.util.UUID player) {
        return !enabled || creative || owner == null || player == null || owner.equals(player);
    }

    public static void putOwner(CompoundTag tag, @Nullable UUID owner) {
        // A null owner takes its own branch, so the string "null" is never written as an owner.
        if (owner == null) tag.m_128473_(OWNER_TAG);
        else tag.m_128359_(OWNER_TAG, owner.toString());
    }

    @Nullable
    public static UUID ownerOf(CompoundTag tag) {
        // A missing key gives null, which canBreak and canPlace treat as unowned.
        if (!tag.m_128441_(OWNER_TAG)) return null;
        try {
            return UUID.fromString(tag.m_128461_(OWNER_TAG));
        } catch (IllegalArgumentException ignored) {
            // Corrupt data is treated as an absent owner rather than a permanent lock.
            return null;
        }
    }

    public static boolean hasOwnerTag(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(OWNER_TAG);
    }

    @Nullable
    public static UUID ownerOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A stack without a tag has no owner.
        return tag == null ? null : ownerOf(tag);
    }

    /** Cancels foreign removal of an owned controller. */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getState().m_60734_() instanceof MachineControllerBlock)) {
            return;
        }
        Player player = event.getPlayer();
        // Breaks that have no player are allowed through.
        if (player == null) return;
        // The break is cancelled only when the entity at the position is a controller entity and
        // canBreak refuses it.
        if (event.getLevel().m_7702_(event.getPos()) instanceof MachineControllerBlockEntity controller
                && !canBreak(ModConfig.enableSecuritySystem(), player.m_7500_(), controller.getOwner(),
                player.m_20148_())) {
            event.setCanceled(true);
        }
    }
}
