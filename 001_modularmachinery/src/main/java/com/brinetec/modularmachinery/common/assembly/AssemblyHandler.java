/*
 * Handles server-side clicks on machine controllers and drives running assemblies. A blueprint
 * held in the main hand goes into the controller's first item slot. The configured trigger item
 * starts an assembly, limited to one accepted request per player per second. requestAssembly picks
 * the machine from the controller's preview id, falling back to its own id, and passes the
 * missing-ingredient list to MachineAssembly.start. On scheduled server player ticks, each of the
 * player's assemblies in the current dimension is checked, advanced, and removed from
 * MachineAssemblyManager once it is cancelled or completed.
 */
package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Right-click a controller with a blueprint to insert it, or with the trigger item to request an
 * assembly; active assemblies are advanced on server player ticks.
 */
public final class AssemblyHandler {
    /**
     * Wall-clock time in milliseconds of each player's last accepted trigger click, keyed by
     * player UUID and shared by all handler instances; an entry is removed when that player logs
     * out.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();
    /**
     * A click at 10500 after an accepted one at 10000 differs by 500, which is under 1000, so it
     * is refused; a click at 11000 differs by exactly 1000 and passes.
     */
    private static final long REQUEST_COOLDOWN_MILLIS = 1000L;

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        // Only main-hand events are handled, so one click acts once; the handler also returns when
        // the player's m_6144_ check is true.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().m_6144_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Any block entity other than a controller leaves the event uncancelled, so normal
        // interaction proceeds.
        if (!(level.m_7702_(event.getPos()) instanceof MachineControllerBlockEntity controller)) return;
        ItemStack held = event.getItemStack();
        // The blueprint branch always returns, even when the slot is occupied, so a blueprint is
        // never also treated as a trigger item; the event is cancelled only when the blueprint is
        // actually inserted.
        if (held.m_41720_() instanceof BlueprintItem) {
            // Only an empty blueprint slot accepts a single copy of the held blueprint.
            ItemStackHandler slots = controller.items();
            if (slots.getStackInSlot(0).m_41619_()) {
                ItemStack blueprint = held.m_41777_();
                blueprint.m_41764_(1);
                // The held stack shrinks by one unless the f_35937_ ability flag is set, in which
                // case inserting costs nothing.
                if (!player.m_150110_().f_35937_) held.m_41774_(1);
                slots.setStackInSlot(0, blueprint);
                // Cancelling with SUCCESS stops the block's own right-click handling from running
                // after this insert.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // The trigger item is looked up from config on every click; any other held item returns
        // without cancelling the event.
        if (!held.m_150930_(ForgeRegistries.ITEMS.getValue(ModConfig.assemblyTriggerItem()))) return;
        // Throttle repeated assembly requests per player.
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(player.m_20148_());
        // A refused click still cancels the event, and its time is not stored, so the window keeps
        // counting from the last accepted request.
        if (last != null && now - last < REQUEST_COOLDOWN_MILLIS) {
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.too_quickly")
                    .m_130940_(ChatFormatting.RED), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // The time is stored before the request runs, so clicks that end in the no-machine or
        // already-running messages also start the cooldown.
        LAST_REQUEST.put(player.m_20148_(), now);
        // requestAssembly returns true on every path, so the click is always consumed here.
        if (requestAssembly(player, controller, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * The preview id takes precedence over the controller's own id; if both are null or the id is
     * not registered, the player gets the no_machine message.
     */
    private boolean requestAssembly(ServerPlayer player, MachineControllerBlockEntity controller, BlockPos pos) {
        ResourceLocation machineId = controller.previewMachineId();
        if (machineId == null) machineId = controller.machineId();
        MachineDefinition machine = machineId == null ? null
                : MachineRegistry.byId(machineId).orElse(null);
        if (machine == null) {
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.no_machine")
                    .m_130940_(ChatFormatting.RED), false);
            return true;
        }
        // Only one assembly can exist per dimension and controller position, so a second request
        // from any player only produces a warning.
        if (MachineAssemblyManager.exists(player.m_9236_().m_46472_(), pos)) {
            player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.already_assembly")
                    .m_130940_(ChatFormatting.YELLOW), false);
            return true;
        }
        // The structure is built from the controller's current state, and the cells still missing
        // around pos become the new assembly's work list.
        MachinePattern structure = MachineStructures.runtimeStructure(controller, machine);
        MachineAssembly.start(player, pos, AssemblyIngredient.missing(structure, player.m_9236_(), pos), controller, machine);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // This event fires for both phases and both sides; only the server END phase is processed,
        // so each assembly runs at most once per tick.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;
        // The configured interval is clamped to at least 1, so a zero or negative value cannot
        // divide by zero; with an interval of 4, work runs at game times 0, 4, 8 and so on.
        if (level.m_46467_() % Math.max(1, ModConfig.assemblyTickBlock()) != 0L) return;
        for (MachineAssembly assembly : MachineAssemblyManager.ofPlayer(player.m_20148_())) {
            // Assemblies in another dimension are skipped and resume when the player is back in
            // that dimension.
            if (!level.m_46472_().equals(assembly.dimension())) continue;
            // TARGET_PAUSED skips this assembly for the tick, TARGET_INVALID cancels and removes
            // it, and any other value goes on to placement.
            int check = assembly.checkTarget(level);
            if (check == MachineAssembly.TARGET_PAUSED) continue;
            if (check == MachineAssembly.TARGET_INVALID) {
                MachineAssemblyManager.remove(level.m_46472_(), assembly.ctrlPos());
                player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.cancelled")
                        .m_130940_(ChatFormatting.RED), false);
                // Returning ends the loop, so the player's other assemblies wait for the next
                // scheduled tick.
                return;
            }
            boolean completeTick = assembly.tickPlace(level, player);
            if (assembly.isCancelled()) {
                MachineAssemblyManager.remove(level.m_46472_(), assembly.ctrlPos());
                player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.cancelled")
                        .m_130940_(ChatFormatting.RED), false);
                return;
            }
            // Success is reported only when tickPlace returned true and the assembly reports
            // completion; otherwise it stays registered and is checked again on a later tick.
            if (completeTick && assembly.isCompleted()) {
                MachineAssemblyManager.remove(level.m_46472_(), assembly.ctrlPos());
                player.m_5661_(Component.m_237115_("message.modular_machinery_reborn.assembly.success")
                        .m_130940_(ChatFormatting.GREEN), false);
            }
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing both the assemblies and the cooldown entry stops work for an absent player and
        // keeps LAST_REQUEST from accumulating entries.
        MachineAssemblyManager.removeAllOf(event.getEntity().m_20148_());
        LAST_REQUEST.remove(event.getEntity().m_20148_());
    }
}
