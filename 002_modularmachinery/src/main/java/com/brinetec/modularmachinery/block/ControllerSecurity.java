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
 * Ownership rules for machine controllers: with security enabled, only the
 * owner may break or place an owned controller. The owner is stored as a
 * UUID string under {@link #OWNER_TAG}, on the controller or on its item.
 */
public final class ControllerSecurity {

    /** NBT key the owning player's UUID is stored under. */
    public static final String OWNER_TAG = "owner";

    private ControllerSecurity() {
    }

    /**
     * Whether a player may break a controller. Always allowed when security
     * is off, for creative players, and when owner or breaker is unknown.
     *
     * @param securityEnabled whether the security system is enabled
     * @param creative        the player is in creative mode
     * @param owner           the controller's owner; may be null
     * @param breaker         the player breaking it; may be null
     */
    public static boolean canBreak(final boolean securityEnabled, final boolean creative,
                                   @Nullable final UUID owner, @Nullable final UUID breaker) {
        // An unknown owner or breaker allows the break. So an unowned controller, or one whose
        // owner tag is corrupt, can be broken by anyone.
        if (!securityEnabled || creative || owner == null || breaker == null) {
            return true;
        }
        return owner.equals(breaker);
    }

    /**
     * Whether a player may place the controller item. Always allowed when
     * security is off, for creative players, and when owner or placer is
     * unknown.
     */
    public static boolean canPlace(final boolean securityEnabled, final boolean creative,
                                   @Nullable final UUID owner, @Nullable final UUID placer) {
        // This is the same rule as canBreak. A stack with no readable owner may be placed by
        // anyone.
        if (!securityEnabled || creative || owner == null || placer == null) {
            return true;
        }
        return owner.equals(placer);
    }

    /* ---------------------------------------------------------------- */
    /*  Persistence                                                     */
    /* ---------------------------------------------------------------- */

    /** Store (or clear, for null) {@code owner} under {@link #OWNER_TAG}. */
    public static void putOwner(final CompoundTag tag, @Nullable final UUID owner) {
        if (owner == null) {
            tag.m_128473_(OWNER_TAG);
        } else {
            // The owner is stored as a string. ownerOf parses it back and treats any unparsable
            // value as no owner.
            tag.m_128359_(OWNER_TAG, owner.toString());
        }
    }

    /** Read the owner back, tolerating a missing or corrupt tag. */
    @Nullable
    public static UUID ownerOf(final CompoundTag tag) {
        if (!tag.m_128441_(OWNER_TAG)) {
            return null;
        }
        try {
            return UUID.fromString(tag.m_128461_(OWNER_TAG));
        } catch (IllegalArgumentException corrupt) {
            return null; // a corrupt tag is treated as ownerless
        }
    }

    /** True when the stack carries an owner tag. */
    public static boolean hasOwnerTag(final ItemStack stack) {
        // A stack may carry no tag at all, so null is checked before looking for the key.
        final CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(OWNER_TAG);
    }

    /** Owner recorded on a controller item, or null. */
    @Nullable
    public static UUID ownerOf(final ItemStack stack) {
        final CompoundTag tag = stack.m_41783_();
        return tag == null ? null : ownerOf(tag);
    }

    /* ---------------------------------------------------------------- */
    /*  Event hook                                                      */
    /* ---------------------------------------------------------------- */

    /**
     * Cancels the break of a controller by a player who may not break it.
     * Non-controller blocks and breaks without a player pass through.
     */
    public static void onBlockBreak(final BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return; // only enforced on the server
        }
        // Checking the block first means the block-entity lookup runs only for controllers.
        if (!(event.getState().m_60734_() instanceof MachineControllerBlock)) {
            return;
        }
        final Player player = event.getPlayer();
        if (player == null) {
            return; // no player involved — nothing to enforce
        }
        // The break is only ever cancelled when the block entity here is a controller. A
        // controller block without one can always be broken.
        if (level.m_7702_(event.getPos()) instanceof MachineControllerBlockEntity controller) {
            if (!canBreak(ModConfig.enableSecuritySystem(), player.m_7500_(),
                    controller.getOwner(), player.m_20148_())) {
                // Cancelling the event stops the break for this player only. Security off,
                // creative mode, or an unknown owner never reach this line.
                event.setCanceled(true);
            }
        }
    }

}
