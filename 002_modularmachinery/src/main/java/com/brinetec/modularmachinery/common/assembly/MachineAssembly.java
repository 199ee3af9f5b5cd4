package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.config.ModConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One in-flight assembly. Owned by {@link MachineAssemblyManager} keyed on
 * (dimension, controller position). Driven from {@link AssemblyHandler} via the player-tick event.
 *
 * <p>{@link #tickPlace} places ONE ingredient per call. The throttling around how often it
 * is called lives in the event handler so this method is a tight per-step routine.
 */
public final class MachineAssembly {

    private final BlockPos ctrlPos;
    private final UUID playerId;
    private final List<AssemblyIngredient> remaining;
    /** Set at start from the player's level — the assembly only progresses in this dim. */
    private ResourceKey<Level> dimension;

    private MachineAssembly(BlockPos ctrlPos, UUID playerId, List<AssemblyIngredient> remaining) {
        this.ctrlPos = ctrlPos;
        this.playerId = playerId;
        // A mutable copy is needed because start passes an immutable list and tickPlace removes
        // from it.
        this.remaining = new ArrayList<>(remaining);
    }

    public BlockPos ctrlPos() { return ctrlPos; }
    public UUID playerId() { return playerId; }
    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isCompleted() { return remaining.isEmpty(); }

    /**
     * Kicks off an assembly:
     * <ul>
     *   <li>binds each ingredient to the first alternative the player's inventory can supply,</li>
     *   <li>reports the missing list (names + counts) on chat,</li>
     *   <li>creative players get everything placed at once; otherwise the assembly is registered
     *       and {@link #tickPlace} places one ingredient at a time.</li>
     * </ul>
     */
    public static void start(ServerPlayer player, BlockPos ctrlPos, List<AssemblyIngredient> scanned) {
        // Creative players skip binding, so their ingredients keep every candidate and the first
        // one is placed.
        List<AssemblyIngredient> working = new ArrayList<>(scanned);
        boolean creative = player.m_150110_().f_35937_;
        List<AssemblyIngredient> unresolved = creative
                ? List.of()
                : bindCandidates(player.m_150109_(), working);

        if (!unresolved.isEmpty()) {
            reportMissing(player, unresolved);
            // Strict mode: nothing is registered and nothing is placed.
            if (ModConfig.assemblyNeedAllBlocks()) {
                return; // strict mode — no tick loop is spawned
            }
            player.m_5661_(
                    Component.m_237115_("message.modular_machinery_reborn.assembly.partial_assembly")
                            .m_130940_(ChatFormatting.YELLOW),
                    false);
            // Partial mode skips only the ingredients the player cannot provide.
            working.removeIf(unresolved::contains);
        }

        MachineAssembly assembly = new MachineAssembly(ctrlPos, player.m_20148_(), List.copyOf(working));
        // Must be set before MachineAssemblyManager.add, which uses it as part of the key.
        assembly.dimension = player.m_9236_().m_46472_();
        if (creative) {
            // Creative assemblies finish here and are never registered, so neither the tick loop
            // nor exists() sees them.
            placeAllCreative(assembly, player);
            return;
        }
        MachineAssemblyManager.add(assembly);
    }

    /**
     * Consumes one queued ingredient. Returns {@code true} when the last ingredient has been
     * handled so the caller can finish the assembly.
     *
     * <ul>
     *   <li>positions that cannot be replaced are skipped;</li>
     *   <li>if the player can't supply the ingredient, it is skipped with a chat message;</li>
     *   <li>otherwise the first alternative is placed via flag-3 {@code setBlock}, the place
     *       event is fired via {@link ForgeEventFactory#onBlockPlace}, and the matching sound plays.</li>
     * </ul>
     */
    public boolean tickPlace(ServerLevel level, ServerPlayer player) {
        if (remaining.isEmpty()) return true;

        // Every path below removes this head ingredient exactly once, so each call advances the
        // queue by one.
        Iterator<AssemblyIngredient> it = remaining.iterator();
        AssemblyIngredient ing = it.next();
        BlockPos realPos = ctrlPos.m_121955_(ing.relPos());

        if (!replaceable(level, realPos, player)) {
            it.remove();
            return remaining.isEmpty();
        }

        // Outside creative mode this is the single alternative chosen during binding.
        BlockState first = ing.candidates().get(0);
        // Creative players place without consuming anything from the inventory.
        boolean creative = player.m_150110_().f_35937_;
        // Checked before setBlock so the world is untouched when the player can't pay.
        if (!creative && !canConsume(player, ing)) {
            player.m_5661_(
                    Component.m_237110_("message.modular_machinery_reborn.assembly.missing",
                            describePos(realPos)).m_130940_(ChatFormatting.RED),
                    false);
            it.remove();
            return remaining.isEmpty();
        }

        // Captured before setBlock so a cancelled or unpaid placement can be reverted.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, realPos);
        // Flag 3 = UPDATE_CLIENTS | UPDATE_NEIGHBORS.
        if (!level.m_7731_(realPos, first, 3)) {
            it.remove();
            return remaining.isEmpty();
        }

        // Fired after the block is set; items are consumed only if no handler cancels it.
        boolean cancelled = ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP);
        if (cancelled) {
            snapshot.restore(true, false);
            it.remove();
            return remaining.isEmpty();
        }
        // Payment comes last so a cancelled place event costs nothing.
        if (!creative && !consumeFor(player, ing)) {
            // Roll back when the ingredient could not be paid for.
            snapshot.restore(true, false);
            it.remove();
            return remaining.isEmpty();
        }

        level.m_5594_(null, realPos,
                ing.fluidBlock() ? SoundEvents.f_11778_ : SoundEvents.f_12447_,
                SoundSource.BLOCKS, 1f, 1f);
        it.remove();
        return remaining.isEmpty();
    }

    /** Creative path — walks {@link #remaining} in the same order normal assembly uses. */
    private static void placeAllCreative(MachineAssembly assembly, ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Terminates because each tickPlace call removes one ingredient.
        while (!assembly.isCompleted()) {
            assembly.tickPlace(level, player);
        }
        level.m_5594_(null, assembly.ctrlPos, SoundEvents.f_12447_, SoundSource.BLOCKS, 1f, 1f);
        player.m_5661_(
                Component.m_237115_("message.modular_machinery_reborn.assembly.success")
                        .m_130940_(ChatFormatting.GREEN),
                false);
    }

    /** True only when the chunk, world border and permissions allow placement and the current block is replaceable. */
    private static boolean replaceable(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // A failed chunk, world-border or permission check sends two messages and skips the
        // position.
        if (!level.m_46739_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_7966_(player, pos)) {
            player.m_5661_(
                    Component.m_237110_("message.modular_machinery_reborn.assembly.too_high",
                            describePos(pos)).m_130940_(ChatFormatting.RED),
                    false);
            player.m_5661_(
                    Component.m_237110_("message.modular_machinery_reborn.assembly.skipped",
                            describePos(pos)),
                    false);
            return false;
        }
        BlockState current = level.m_8055_(pos);
        // Liquids count as replaceable, so existing fluid at a position is overwritten.
        if (current.m_60795_() || current.m_247087_() || current.m_60734_() instanceof LiquidBlock) {
            return true;
        }
        player.m_5661_(
                Component.m_237110_("message.modular_machinery_reborn.assembly.cannot_replace",
                        describePos(pos)).m_130940_(ChatFormatting.RED),
                false);
        player.m_5661_(
                Component.m_237110_("message.modular_machinery_reborn.assembly.skipped",
                        describePos(pos)),
                false);
        return false;
    }

    /**
     * Try to find a buildable alternative for each ingredient. Walks the {@code working} list
     * and replaces it in-place with the resolved ingredients (only the chosen alternative survives).
     * Returns the unresolved ones (those with zero matching alternatives).
     */
    private static List<AssemblyIngredient> bindCandidates(Inventory inventory,
                                                          List<AssemblyIngredient> working) {
        List<AssemblyIngredient> unresolved = new ArrayList<>();
        // Work on a copy of the inventory so binding doesn't touch the player's real items.
        List<ItemStack> inventoryCopy = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); ++i) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) inventoryCopy.add(stack.m_41777_());
        }
        for (int index = 0; index < working.size(); ++index) {
            AssemblyIngredient in = working.get(index);
            AssemblyIngredient resolved = null;
            // Alternatives are tried in candidate order and the first affordable one wins. Binding
            // draws from one shared copy, so 3 positions needing a block the player holds 2 of
            // leave the third unresolved.
            for (BlockState alt : in.candidates()) {
                AssemblyIngredient probe = new AssemblyIngredient(
                        in.relPos(), List.of(alt), alt.m_60734_() instanceof LiquidBlock);
                // EXECUTE here drains only the copied stacks, reserving the container for this
                // position.
                boolean ok = probe.fluidBlock() ? consumeFluid(inventoryCopy, fluidOf(probe), IFluidHandler.FluidAction.EXECUTE)
                        : consumeItem(inventoryCopy, probe);
                if (ok) {
                    resolved = probe;
                    break;
                }
            }
            if (resolved == null) {
                unresolved.add(in);
            } else {
                working.set(index, resolved);
            }
        }
        return unresolved;
    }

    /** Finds a matching stack in the given list and shrinks it by the required count. */
    private static boolean consumeItem(List<ItemStack> inventory, AssemblyIngredient in) {
        ItemStack target = asItemStack(in.candidates().get(0));
        if (target.m_41619_()) return false;
        for (int i = 0; i < inventory.size(); ++i) {
            ItemStack inv = inventory.get(i);
            // Takes the first single stack holding enough; partial stacks are never combined.
            if (ItemStack.m_150942_(inv, target) && inv.m_41613_() >= target.m_41613_()) {
                inv.m_41774_(target.m_41613_());
                // With InventoryBridge this drops only the list entry; the live stack was already
                // shrunk in place.
                if (inv.m_41619_()) inventory.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Iterates a mutable item snapshot and drains a single bucket from the first capable fluid item. */
    private static boolean consumeFluid(List<ItemStack> inventory, FluidStack required, IFluidHandler.FluidAction action) {
        for (int i = 0; i < inventory.size(); ++i) {
            ItemStack inv = inventory.get(i);
            // Each container is drained as a single item, even when the stack holds several.
            LazyOptional<IFluidHandlerItem> cap = FluidUtil.getFluidHandler(inv.m_255036_(1));
            IFluidHandlerItem handler = cap.resolve().orElse(null);
            if (handler == null) continue;
            // Simulated first; the amount and fluid must both match before anything is drained.
            FluidStack drained = handler.drain(required.copy(), IFluidHandler.FluidAction.SIMULATE);
            if (drained != null && drained.getAmount() >= required.getAmount() && drained.getFluid() == required.getFluid()) {
                if (action.execute()) {
                    if (required.isFluidStackIdentical(handler.drain(required.copy(), action))) {
                        // A stack of 3 full containers becomes 2 in this slot, and the emptied
                        // container is appended to the list.
                        ItemStack remainingBucket = inv.m_41777_();
                        remainingBucket.m_41774_(1);
                        ItemStack empty = handler.getContainer();
                        if (remainingBucket.m_41619_()) inventory.set(i, empty);
                        else {
                            inventory.set(i, remainingBucket);
                            if (!empty.m_41619_()) inventory.add(empty);
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Player-facing drain — the live inventory is mutated. */
    private static boolean consumeFor(ServerPlayer player, AssemblyIngredient in) {
        if (in.fluidBlock()) {
            // Unlike binding, empty slots are copied too, so index i maps straight back to
            // inventory slot i.
            List<ItemStack> inv = new ArrayList<>();
            for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
                inv.add(player.m_150109_().m_8020_(i).m_41777_());
            }
            if (!consumeFluid(inv, fluidOf(in), IFluidHandler.FluidAction.EXECUTE)) return false;
            for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
                player.m_150109_().m_6836_(i, inv.get(i));
            }
            // Entries past the slot count are emptied containers appended by consumeFluid. They
            // are added to the inventory instead of a slot.
            for (int i = player.m_150109_().m_6643_(); i < inv.size(); ++i) {
                player.m_150109_().m_150079_(inv.get(i));
            }
            player.m_150109_().m_6596_();
            return true;
        }
        // For item ingredients we reuse the same find-and-shrink logic as bindCandidates — but
        // with the player's live stacks rather than copies.
        InventoryBridge bridge = new InventoryBridge(player);
        return consumeItem(bridge.backing, in);
    }

    private static boolean canConsume(ServerPlayer player, AssemblyIngredient in) {
        // Works on copies, so neither the item nor the fluid path changes the live inventory.
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            copy.add(player.m_150109_().m_8020_(i).m_41777_());
        }
        return in.fluidBlock() ? consumeFluid(copy, fluidOf(in), IFluidHandler.FluidAction.SIMULATE)
                : consumeItem(copy, in);
    }

    private static void reportMissing(ServerPlayer player, List<AssemblyIngredient> unresolved) {
        player.m_5661_(
                Component.m_237115_("message.modular_machinery_reborn.assembly.missing_report_header")
                        .m_130940_(ChatFormatting.RED),
                false);
        // Group by item id + count so the player sees aggregated requirements, not one row per voxel.
        Map<String, Integer> itemCounts = new LinkedHashMap<>();
        Map<String, Integer> fluidCounts = new LinkedHashMap<>();
        for (AssemblyIngredient ing : unresolved) {
            BlockState first = ing.candidates().get(0);
            if (ing.fluidBlock()) {
                ResourceLocation key = ForgeRegistries.FLUIDS.getKey(first.m_60819_().m_76152_());
                String k = key == null ? "unknown" : key.toString();
                fluidCounts.merge(k, 1, Integer::sum);
            } else {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(first.m_60734_().m_5456_());
                String k = key == null ? first.m_60734_().toString() : key.toString();
                itemCounts.merge(k, 1, Integer::sum);
            }
        }
        itemCounts.forEach((id, count) -> player.m_5661_(
                Component.m_237113_("  " + id + " \u00d7" + count).m_130940_(ChatFormatting.GRAY), false));
        fluidCounts.forEach((id, count) -> player.m_5661_(
                Component.m_237113_("  " + id + " \u00d7" + count + " (1000 mB each)").m_130940_(ChatFormatting.GRAY), false));
    }

    /** Adapter so {@link #consumeItem} can scan + shrink the player's live inventory list. */
    private static final class InventoryBridge {
        /**
         * Holds the live stacks rather than copies, so consumeItem's shrink reaches the player's
         * inventory.
         */
        final List<ItemStack> backing = new ArrayList<>();
        InventoryBridge(ServerPlayer player) {
            for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
                backing.add(player.m_150109_().m_8020_(i));
            }
        }
    }

    /** Single-source bucket of fluid for the canConsume/consumeFluid pair. */
    private static FluidStack fluidOf(AssemblyIngredient in) {
        BlockState first = in.candidates().get(0);
        // One bucket, 1000 mB, of the first candidate's fluid per fluid position, matching the
        // missing-report text.
        return new FluidStack(first.m_60819_().m_76152_(), 1000);
    }

    /** Convert an arbitrary block state back to the item the player needs to hold. */
    private static ItemStack asItemStack(BlockState state) {
        // A block whose item is Items.f_41852_ yields an empty stack, which consumeItem treats as
        // unobtainable.
        if (state.m_60734_().m_5456_() == Items.f_41852_) return ItemStack.f_41583_;
        return new ItemStack(state.m_60734_());
    }

    private static String describePos(BlockPos pos) {
        // Absolute world coordinates as "x, y, z".
        return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }
}
