/*
 * Runs one multiblock build for a player at a controller position, placing the machine's blocks
 * from the player's inventory or, in creative mode, for free. start plans which items pay for
 * which blocks, drops or aborts on missing ones, and then either places everything in one call or
 * registers the assembly with MachineAssemblyManager to be advanced through tickPlace. Each
 * tickPlace first asks checkTarget whether the controller captured at start is still the same
 * block entity (or, once that one is removed as on a chunk reload, the one that replaced it) with
 * the same machine ids, definition, facing and rotation. It then takes the head
 * of the remaining list, places it, and rolls it back if the place event is denied or payment
 * fails. Item payment shrinks the real inventory stacks; fluid payment drains containers in a
 * copied list that is then written back.
 */
package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.item.PropertyBlockItem;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One in-progress build: the blocks in {@link #remaining} are still to be placed.
 *
 * <p>Placement goes one block per {@link #tickPlace}.
 */
public final class MachineAssembly {

    /**
     * Anchor for every relative position; world position is ctrlPos offset by each ingredient's
     * relPos.
     */
    private final BlockPos ctrlPos;
    private final UUID playerId;
    /** Block hints still to place, one per tick. */
    private final List<AssemblyIngredient> remaining;

    /**
     * Maps an ingredient's relative position to the container stack the planner chose to pay for
     * that fluid block. It stays empty in creative, so preferred is null there and any container
     * may be used.
     */
    private Map<BlockPos, ItemStack> fluidInputs = Map.of();

    // Everything below is bound once at start; if it changes mid-build, the assembly is cancelled.
    private final MachineControllerBlockEntity controller;
    /**
     * Snapshot of the controller's three ids at construction; checkTarget compares them with
     * Objects.equals, so null here only matches null on the live controller.
     */
    private final ResourceLocation previewMachineId, blueprintMachineId, machineId;
    private final MachineDefinition definition;
    private final Direction facing;
    private final int rotationSteps;
    private final boolean creative;

    /**
     * Set only by cancel(), which also clears remaining, so a cancelled assembly also reports
     * isCompleted() as true.
     */
    private boolean cancelled;
    /**
     * Set by start from the player's level after construction, not by the constructor.
     */
    private ResourceKey<Level> dimension;

    /** Target-state verdicts from {@link #checkTarget}. */
    public static final int TARGET_VALID = 0;
    /** Not ticking right now (chunk unloaded) — pause, retry next tick. */
    public static final int TARGET_PAUSED = 1;
    /** Gone / replaced / rotation changed — cancel for good. */
    public static final int TARGET_INVALID = 2;

    private MachineAssembly(BlockPos ctrlPos, UUID playerId, List<AssemblyIngredient> remaining,
                            MachineControllerBlockEntity controller, MachineDefinition definition,
                            boolean creative) {
        this.ctrlPos = ctrlPos;
        this.playerId = playerId;
        // Copied into a mutable list because start passes List.copyOf, which cannot shrink, while
        // tickPlace removes through an iterator and cancel clears it.
        this.remaining = new ArrayList<>(remaining);
        this.controller = controller;
        this.previewMachineId = controller == null ? null : controller.previewMachineId();
        this.blueprintMachineId = controller == null ? null : controller.blueprintMachineId();
        this.machineId = controller == null ? null : controller.machineId();
        this.definition = definition;
        // Facing is read once here; a controller state without the FACING property leaves it null,
        // and checkTarget treats a later null as a match.
        BlockState st = controller == null ? null : controller.m_58900_();
        this.facing = st != null && st.m_61138_(MachineControllerBlock.FACING)
                ? st.m_61143_(MachineControllerBlock.FACING) : null;
        this.rotationSteps = controller == null ? 0 : controller.rotationSteps();
        this.creative = creative;
    }

    public BlockPos ctrlPos() {
        return ctrlPos;
    }

    public UUID playerId() {
        return playerId;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isCompleted() {
        return remaining.isEmpty();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Whether the machine this assembly started on is still what's at the controller's position. */
    public int checkTarget(Level level) {
        // Checked first so an unloaded controller chunk pauses the build instead of failing the
        // identity tests below and cancelling it.
        if (!level.m_46749_(ctrlPos)) return TARGET_PAUSED; // chunk not loaded — building can wait
        BlockEntity be = level.m_7702_(ctrlPos);
        // A different block entity object is accepted only once the captured one has been removed
        // (as on a chunk reload), and must then match the captured ids, facing and rotation. If
        // start ran with a null controller (its chunk not loaded then), the first tick with the
        // chunk loaded always returns TARGET_INVALID.
        if (!(be instanceof MachineControllerBlockEntity ctrl) || controller == null
                || (be != controller && !controller.m_58901_())
                || !Objects.equals(ctrl.previewMachineId(), previewMachineId)
                || !Objects.equals(ctrl.blueprintMachineId(), blueprintMachineId)
                || !Objects.equals(ctrl.machineId(), machineId)) return TARGET_INVALID; // gone / replaced
        // Compares by reference with the bound definition, so a registry reload that yields a new
        // definition object cancels the build.
        if (MachineRegistry.byId(previewMachineId).orElse(null) != definition) return TARGET_INVALID; // definition changed
        BlockState st = ctrl.m_58900_();
        Direction now = st != null && st.m_61138_(MachineControllerBlock.FACING)
                ? st.m_61143_(MachineControllerBlock.FACING) : null;
        if (now != facing) return TARGET_INVALID;     // rotated (or re-placed facing another way)
        return ctrl.rotationSteps() == rotationSteps ? TARGET_VALID : TARGET_INVALID; // rotation changed
    }

    private void cancel() {
        cancelled = true;
        remaining.clear();
    }

    /**
     * Start assembling, binding the controller block entity at {@code ctrlPos} if its chunk is loaded.
     */
    public static void start(ServerPlayer player, BlockPos ctrlPos, List<AssemblyIngredient> scanned) {
        Level level = player.m_9236_();
        MachineControllerBlockEntity controller = null;
        if (level != null && level.m_46749_(ctrlPos)
                && level.m_7702_(ctrlPos) instanceof MachineControllerBlockEntity ctrl) {
            controller = ctrl;
        }
        start(player, ctrlPos, scanned, controller, null);
    }

    /**
     * Start assembling at {@code ctrlPos} with an explicit controller + template definition.
     * The controller drives {@link #checkTarget}'s identity + rotation gate;
     * the machine definition is looked up from {@link MachineRegistry} when not given.
     *
     * @param controller controller BE bound by the assembly (identity + rotation checked each tick); may be null
     * @param definition template to stamp, or null to resolve from the controller's preview id
     */
    public static void start(ServerPlayer player, BlockPos ctrlPos, List<AssemblyIngredient> scanned,
                             MachineControllerBlockEntity controller, MachineDefinition definition) {
        // Working copy; the planner may replace it with its resolved list, and partial mode
        // removes missing entries from it.
        List<AssemblyIngredient> remaining = new ArrayList<>(scanned);
        boolean creative = player.m_150110_().f_35937_;
        // Creative skips planning entirely, so plan stays null, nothing counts as missing, and the
        // scanned list is placed as given.
        var plan = creative ? null : AssemblyPlanner.plan(player.m_150109_(), remaining);
        if (plan != null && !plan.complete()) {
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.planning_incomplete").m_130940_(ChatFormatting.YELLOW), false);
            return;
        }
        // The planner's resolved list replaces the scanned one so each hint carries the candidate
        // the planner bound to it.
        List<AssemblyIngredient> missing = plan == null ? List.of() : plan.missing();
        if (plan != null) remaining = new ArrayList<>(plan.resolved());
        if (!missing.isEmpty()) {
            reportMissing(player, missing);
            if (ModConfig.assemblyNeedAllBlocks()) return; // require-all mode: abort
            // partial assembly: unobtainable blocks are skipped
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.partial_assembly").m_130940_(ChatFormatting.YELLOW), false);
            // Matching uses AssemblyIngredient equality, so every resolved entry equal to a
            // missing one is dropped before any block is placed.
            remaining.removeIf(missing::contains);
        }
        // An explicit definition wins; otherwise it comes from the controller's preview id, and
        // with no controller it stays null.
        MachineDefinition def = definition != null ? definition
                : controller == null ? null
                : MachineRegistry.byId(controller.previewMachineId()).orElse(null);
        var assembly = new MachineAssembly(ctrlPos, player.m_20148_(), List.copyOf(remaining), controller, def, creative);
        // Only survival builds get planner-chosen containers; creative keeps the empty default.
        if (plan != null) assembly.fluidInputs = plan.fluidInputs();
        assembly.dimension = player.m_9236_().m_46472_();
        if (creative) {
            placeAllCreative(assembly, player);
        } else {
            // Survival builds are only registered here; placement happens later through tickPlace
            // calls made outside this method.
            MachineAssemblyManager.add(assembly);
        }
    }

    /**
     * Place the next block hint. Outside creative, the input is checked and consumed from the
     * player's inventory; the placement is rolled back if the place event is denied or nothing
     * could be consumed.
     *
     * @return true once nothing is left to place (completed or cancelled)
     */
    public boolean tickPlace(ServerLevel level, ServerPlayer player) {
        // An empty list means done or cancelled, so no target check or placement is attempted.
        if (remaining.isEmpty()) return true;
        int target = checkTarget(level);
        if (target == TARGET_INVALID) {
            cancel();
            return true;
        }
        if (target == TARGET_PAUSED) return false;
        // Only the head entry is handled per call. Every outcome except a pause removes it, so
        // each call advances by exactly one block; a skipped block is never retried.
        Iterator<AssemblyIngredient> it = remaining.iterator();
        AssemblyIngredient next = it.next();
        BlockPos pos = ctrlPos.m_121955_(next.relPos());
        // An occupied or forbidden position is dropped without charging the player; replaceable
        // has already told the player why.
        if (!replaceable(level, pos, player)) {
            it.remove();
            return remaining.isEmpty();
        }
        // The first candidate is the state placed, matching what consumeItem, fluidOf and
        // reportMissing read.
        BlockState state = next.candidates().get(0);
        ItemStack preferred = fluidInputs.get(next.relPos());
        // A dry run against copied stacks, so a block the player cannot pay for is skipped before
        // the world is touched.
        if (!creative && !canConsume(player, next, preferred)) {
            player.m_5661_(Component.m_237110_("message.modular_machinery_reborn.assembly.missing",
                    describePos(pos)).m_130940_(ChatFormatting.RED), false);
            it.remove();
            return remaining.isEmpty();
        }
        // Taken before placement so the previous block can be restored if the event is denied or
        // payment fails.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // If the world refuses the change, the entry is dropped and nothing is charged.
        if (!level.m_7731_(pos, state, 3)) {
            it.remove();
            return remaining.isEmpty();
        }
        boolean denied = ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP);
        // Payment happens only after a successful, undenied placement; since canConsume passed
        // moments earlier, a failure here means the inventory changed in between, and the block is
        // rolled back.
        if (!denied && (creative || consumeFor(player, next, preferred))) {
            level.m_5594_(null, pos, next.fluidBlock() ? SoundEvents.f_11778_ : SoundEvents.f_12447_,
                    SoundSource.BLOCKS, 1F, 1F);
        } else {
            snapshot.restore(true, false);
        }
        it.remove();
        return remaining.isEmpty();
    }

    /**
     * Bind each remaining block hint to the source the planner chose for it.
     *
     * @return the blocks no source could cover with the available items
     */
    private static List<AssemblyIngredient> bindCandidates(Inventory inv, List<AssemblyIngredient> remaining) {
        var plan = AssemblyPlanner.plan(inv, remaining);
        if (!plan.complete()) throw new IllegalStateException("Assembly planning incomplete: work limit reached");
        // Overwrites entries in place by index, which relies on the planner returning resolved
        // hints in the same order and count as its input.
        for (int i = 0; i < remaining.size(); i++) remaining.set(i, plan.resolved().get(i));
        return plan.missing();
    }

    /**
     * Place everything at once for a creative player. If the controller's chunk stops being
     * loaded mid-build, the assembly stays registered with the manager.
     */
    private static void placeAllCreative(MachineAssembly assembly, ServerPlayer player) {
        // Adds itself to the manager before looping so that, if the build pauses, it stays
        // registered and the return below leaves it there.
        var level = player.m_284548_();
        MachineAssemblyManager.add(assembly);
        while (!assembly.isCompleted() && !assembly.isCancelled()) {
            // tickPlace returning true means the list is empty, whether from completion or
            // cancellation, so the loop ends either way.
            if (assembly.tickPlace(level, player) || assembly.isCancelled()) break;
            // A false result can mean one block was placed or that the target paused; this second
            // check tells them apart and leaves on a pause without a success or cancel message.
            if (assembly.checkTarget(level) == TARGET_PAUSED) return;
        }
        // Reached only on completion or cancel, so the manager no longer holds a finished
        // assembly.
        MachineAssemblyManager.remove(level.m_46472_(), assembly.ctrlPos());
        if (assembly.isCancelled()) {
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.cancelled").m_130940_(ChatFormatting.RED), false);
        } else {
            level.m_5594_(null, assembly.ctrlPos, SoundEvents.f_12447_, SoundSource.BLOCKS, 1F, 1F);
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.success").m_130940_(ChatFormatting.GREEN), false);
        }
    }

    /**
     * Whether the world position may be filled: inside build height, the world border and the
     * player's build permission, and currently air, replaceable or liquid. Otherwise the player
     * is told and the block is skipped.
     */
    private static boolean replaceable(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Build height, world border and the player's edit permission all count as the same
        // failure and send the same "too high" message.
        if (!level.m_46739_(pos) || !level.m_6857_().m_61937_(pos) || !level.m_7966_(player, pos)) {
            player.m_5661_(Component.m_237110_("message.modular_machinery_reborn.assembly.too_high",
                    describePos(pos)).m_130940_(ChatFormatting.RED), false);
            player.m_5661_(Component.m_237110_("message.modular_machinery_reborn.assembly.skipped",
                    describePos(pos)), false);
            return false;
        }
        BlockState occupied = level.m_8055_(pos);
        // Only air, replaceable blocks or liquids may be overwritten, so a build can flood over
        // water but never replaces solid blocks.
        if (occupied.m_60795_() || occupied.m_247087_() || occupied.m_60734_() instanceof LiquidBlock) return true;
        player.m_5661_(Component.m_237110_("message.modular_machinery_reborn.assembly.cannot_replace",
                describePos(pos)).m_130940_(ChatFormatting.RED), false);
        player.m_5661_(Component.m_237110_("message.modular_machinery_reborn.assembly.skipped",
                describePos(pos)), false);
        return false;
    }

    /**
     * Pays with one slot only: it needs a single matching stack whose count covers the request,
     * e.g. a request of 1 against stacks of 0 and 5 takes the 5-stack down to 4. Counts are never
     * combined across slots.
     */
    private static boolean consumeItem(List<ItemStack> inv, AssemblyIngredient ingredient) {
        ItemStack req = asItemStack(ingredient.candidates().get(0));
        if (req.m_41619_()) return false;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack slot = inv.get(i);
            if (ItemStack.m_150942_(slot, req) && slot.m_41613_() >= req.m_41613_()) {
                slot.m_41774_(req.m_41613_());
                // Removing the emptied entry shifts later indexes, which is harmless since the
                // method returns at once.
                if (slot.m_41619_()) inv.remove(i);
                return true;
            }
        }
        return false;
    }

    private static boolean consumeFluid(List<ItemStack> inv, FluidStack required,
                                        IFluidHandler.FluidAction action) {
        return consumeFluid(inv, required, action, null);
    }

    private static boolean consumeFluid(List<ItemStack> inv, FluidStack required,
                                        IFluidHandler.FluidAction action, ItemStack preferredInput) {
        for (int i = 0; i < inv.size(); i++) {
            if (preferredInput != null && !ItemStack.m_150942_(inv.get(i), preferredInput)) continue;
            if (consumeFluidAt(inv, required, i, action)) return true;
        }
        return false;
    }

    /**
     * Works on a one-item copy of the slot so a stack of several containers is drained as a single
     * unit. The simulated drain must return the same fluid in at least the required amount before
     * anything real happens.
     */
    static boolean consumeFluidAt(List<ItemStack> inv, FluidStack required, int i,
                                  IFluidHandler.FluidAction action) {
        ItemStack slot = inv.get(i);
        if (slot.m_41619_() || required.isEmpty()) return false;
        ItemStack work = slot.m_255036_(1);
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(work).resolve().orElse(null);
        if (handler == null) return false;
        FluidStack simulated = handler.drain(required.copy(), IFluidHandler.FluidAction.SIMULATE);
        if (simulated == null || simulated.getAmount() < required.getAmount()
                || simulated.getFluid() != required.getFluid()) return false;
        if (action.execute()) {
            // The real drain must match the request exactly in fluid and amount, otherwise the
            // slot is left untouched and payment fails.
            if (!required.isFluidStackIdentical(handler.drain(required.copy(), action)))
                return false;
            ItemStack remaining = slot.m_41777_();
            remaining.m_41774_(1);
            ItemStack container = handler.getContainer();
            // With three filled buckets, the slot becomes two filled buckets and the emptied
            // container is appended as a new entry; with one bucket, the slot is swapped for the
            // container directly.
            inv.set(i, remaining.m_41619_() ? container : remaining);
            if (!remaining.m_41619_() && !container.m_41619_()) inv.add(container);
        }
        return true;
    }

    /** Consume one unit of a hint; fluid input is satisfied from fluid containers, items normally. */
    private static boolean consumeFor(ServerPlayer player, AssemblyIngredient ingredient) {
        return consumeFor(player, ingredient, null);
    }

    private static boolean consumeFor(ServerPlayer player, AssemblyIngredient ingredient,
                                      ItemStack preferredInput) {
        if (ingredient.fluidBlock()) {
            // Fluid payment runs on copies because consumeFluidAt may append new entries, which a
            // live slot list cannot hold. The copies are written back only after a successful
            // drain.
            List<ItemStack> mirror = new ArrayList<>();
            for (int s = 0; s < player.m_150109_().m_6643_(); s++) {
                mirror.add(player.m_150109_().m_8020_(s).m_41777_());
            }
            if (!consumeFluid(mirror, fluidOf(ingredient), IFluidHandler.FluidAction.EXECUTE,
                    preferredInput)) return false;
            int slots = player.m_150109_().m_6643_();
            for (int s = 0; s < slots; s++) player.m_150109_().m_6836_(s, mirror.get(s));
            // Entries past the slot count are containers split off a stack; they are handed to the
            // inventory one by one instead of being set into slots.
            for (int s = slots; s < mirror.size(); s++) player.m_150109_().m_150079_(mirror.get(s));
            player.m_150109_().m_6596_();
            return true;
        }
        // Items are paid on live stacks, so shrinking a stack through the bridge's list changes
        // the player's inventory directly.
        InventoryBridge bridge = new InventoryBridge(player);
        return consumeItem(bridge.backing, ingredient);
    }

    private static boolean canConsume(ServerPlayer player, AssemblyIngredient ingredient) {
        return canConsume(player, ingredient, null);
    }

    private static boolean canConsume(ServerPlayer player, AssemblyIngredient ingredient,
                                      ItemStack preferredInput) {
        // Copies of every slot, so both the fluid simulation and the item check leave the real
        // inventory unchanged.
        List<ItemStack> mirror = new ArrayList<>();
        for (int s = 0; s < player.m_150109_().m_6643_(); s++) {
            mirror.add(player.m_150109_().m_8020_(s).m_41777_());
        }
        return ingredient.fluidBlock()
                ? consumeFluid(mirror, fluidOf(ingredient), IFluidHandler.FluidAction.SIMULATE, preferredInput)
                : consumeItem(mirror, ingredient);
    }

    /** Missing blocks, grouped by required item or fluid. */
    private static void reportMissing(ServerPlayer player, List<AssemblyIngredient> missing) {
        player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.missing_report_header").m_130940_(ChatFormatting.RED), false);
        // Linked maps keep the order in which each id first appears in the missing list. Three
        // stone hints and two water hints print "stone ×3" then "water ×2 (1000 mB each)", with
        // items listed before fluids.
        Map<String, Integer> items = new LinkedHashMap<>();
        Map<String, Integer> fluids = new LinkedHashMap<>();
        for (AssemblyIngredient ingredient : missing) {
            BlockState chosen = ingredient.candidates().get(0);
            if (ingredient.fluidBlock()) {
                ResourceLocation id = ForgeRegistries.FLUIDS.getKey(chosen.m_60819_().m_76152_());
                fluids.merge(id == null ? "unknown" : id.toString(), 1, Integer::sum);
            } else {
                ResourceLocation rl = ForgeRegistries.ITEMS.getKey(asItemStack(chosen).m_41720_());
                // When the item has no registry key, the block's own string form is used so the
                // entry is still counted.
                items.merge(rl == null ? chosen.m_60734_().toString() : rl.toString(), 1, Integer::sum);
            }
        }
        items.forEach((id, n) ->
                player.m_5661_(Component.m_237113_("  " + id + " ×" + n).m_130940_(ChatFormatting.GRAY), false));
        fluids.forEach((id, n) ->
                player.m_5661_(Component.m_237113_("  " + id + " ×" + n + " (1000 mB each)").m_130940_(ChatFormatting.GRAY), false));
    }

    private static FluidStack fluidOf(AssemblyIngredient ingredient) {
        // Every fluid block costs a fixed 1000 units of its state's fluid, the same figure
        // reportMissing prints.
        return new FluidStack(ingredient.candidates().get(0).m_60819_().m_76152_(), 1000);
    }

    private static ItemStack asItemStack(BlockState state) {
        return PropertyBlockItem.stackForState(state);
    }

    private static String describePos(BlockPos p) {
        // Formats as "x, y, z" for the chat messages.
        return p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
    }

    /** Live, uncopied view of the player's inventory slots, so consuming shrinks the real stacks. */
    private static final class InventoryBridge {
        /**
         * Holds the inventory's own stack objects rather than copies; removing an emptied entry
         * only changes this list, not the inventory.
         */
        final List<ItemStack> backing = new ArrayList<>();

        InventoryBridge(ServerPlayer player) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                backing.add(player.m_150109_().m_8020_(i));
            }
        }

    }
}
