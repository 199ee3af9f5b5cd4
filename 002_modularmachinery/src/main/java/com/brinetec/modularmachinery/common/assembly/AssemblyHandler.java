package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachinePattern;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineStructures;

import java.util.List;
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
 * Blueprint ingest on right-click + assembly trigger + tick/cleanup events.
 *
 * <p>Two flows share the right-click hook because the trigger item and blueprint
 * both apply to the same controller:
 * <ol>
 *   <li>Right-click with a {@link BlueprintItem} — store a single-item copy in the controller's
 *       blueprint slot.</li>
 *   <li>Right-click with the configured assembly trigger item — start an
 *       assembly using the controller's previewed / runtime machine.</li>
 * </ol>
 *
 * <p>Assemblies are dropped when the controller itself disappears.
 */
public final class AssemblyHandler {

    /** Per-player wall-clock timestamp of the last assembly trigger (for the cooldown spam-guard). */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();
    /**
     * A trigger within 1000 ms of the last accepted one is refused. Accepted at t=5000, a click at
     * 5800 (800 < 1000) is refused and 6000 is accepted. Refused clicks don't move the timestamp.
     */
    private static final long REQUEST_COOLDOWN_MILLIS = 1000L;

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        // The right-click event fires once per hand, so handling only the main hand keeps one
        // click from being processed twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getEntity().m_6144_()) return; // let shift+right-click do block interactions
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        // Everything below applies only when the clicked block entity is a machine controller.
        if (!(level.m_7702_(event.getPos()) instanceof MachineControllerBlockEntity controller)) return;

        ItemStack held = event.getItemStack();
        if (held.m_41720_() instanceof BlueprintItem) {
            ItemStackHandler handler = controller.items();
            // Returns without cancelling, so the click carries on as a normal interaction while
            // the slot holds a blueprint.
            if (!handler.getStackInSlot(0).m_41619_()) return; // slot occupied — pass through
            ItemStack copy = held.m_41777_();
            copy.m_41764_(1);
            // This is the same flag MachineAssembly treats as creative, so creative players keep
            // their blueprint.
            if (!serverPlayer.m_150110_().f_35937_) {
                held.m_41774_(1);
            }
            handler.setStackInSlot(0, copy);
            // Cancelling with SUCCESS stops the blueprint from also being used as an ordinary item
            // on the block.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // Trigger: only fires on the configured trigger item. Decoupled so we
        // don't even run cooldown logic for ordinary item use on the controller.
        if (!held.m_150930_(ForgeRegistries.ITEMS.getValue(ModConfig.assemblyTriggerItem()))) {
            return;
        }

        // Wall-clock time keeps the cooldown independent of how many ticks the server runs.
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(serverPlayer.m_20148_());
        if (last != null && now - last < REQUEST_COOLDOWN_MILLIS) {
            serverPlayer.m_5661_(
                    Component.m_237115_("message.modular_machinery_reborn.assembly.too_quickly")
                            .m_130940_(ChatFormatting.RED),
                    true);
            // A refused trigger is still consumed so the item's own use doesn't fire on the
            // controller.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Recorded before the request is resolved, so "no machine" and "already assembling"
        // replies also start the cooldown.
        LAST_REQUEST.put(serverPlayer.m_20148_(), now);

        // The click is cancelled only when requestAssembly reports it handled.
        if (requestAssembly(serverPlayer, controller, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Resolve the controller's machine + structure and start a {@link MachineAssembly}. */
    private boolean requestAssembly(ServerPlayer player, MachineControllerBlockEntity controller, BlockPos pos) {
        // A previewed machine takes precedence over the controller's runtime machine.
        ResourceLocation machineId = controller.previewMachineId();
        if (machineId == null) machineId = controller.machineId();
        MachineDefinition machine = machineId == null
                ? null
                : MachineRegistry.byId(machineId).orElse(null);
        if (machine == null) {
            player.m_5661_(
                    Component.m_237115_("message.modular_machinery_reborn.assembly.no_machine")
                            .m_130940_(ChatFormatting.RED),
                    false);
            // Returns true so the click is still consumed after the error message.
            return true;
        }
        // At most one assembly per controller position per dimension, whichever player started it.
        if (MachineAssemblyManager.exists(player.m_9236_().m_46472_(), pos)) {
            player.m_5661_(
                    Component.m_237115_("message.modular_machinery_reborn.assembly.already_assembly")
                            .m_130940_(ChatFormatting.YELLOW),
                    false);
            return true;
        }

        MachinePattern structure = MachineStructures.runtimeStructure(controller, machine);
        // Positions that already match any accepted block are left out, so correct blocks are
        // never replaced.
        List<AssemblyIngredient> missing = AssemblyIngredient.missing(structure, player.m_9236_(), pos);
        MachineAssembly.start(player, pos, missing);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Only drive assembly steps once per N server ticks to keep the per-tick work bounded.
        if (level.m_46467_() % Math.max(1, ModConfig.assemblyTickBlock()) != 0L) return;

        // ofPlayer returns a new list, so removing assemblies inside this loop doesn't disturb the
        // iteration.
        for (MachineAssembly assembly : MachineAssemblyManager.ofPlayer(player.m_20148_())) {
            // Assemblies in another dimension wait until the player is back in that dimension.
            if (!level.m_46472_().equals(assembly.dimension())) continue;

            // Drop if the controller disappeared (block broken under the assembly).
            if (!(level.m_7702_(assembly.ctrlPos()) instanceof MachineControllerBlockEntity)) {
                MachineAssemblyManager.remove(level.m_46472_(), assembly.ctrlPos());
                player.m_5661_(
                        Component.m_237115_("message.modular_machinery_reborn.assembly.cancelled")
                                .m_130940_(ChatFormatting.RED),
                        false);
                // Ends this tick's pass; the player's other assemblies continue at the next
                // interval.
                return;
            }

            boolean progressed = assembly.tickPlace(level, player);
            // tickPlace returns true only once the queue is empty, so removal happens on the step
            // that handles the last ingredient.
            if (progressed && assembly.isCompleted()) {
                MachineAssemblyManager.remove(level.m_46472_(), assembly.ctrlPos());
                player.m_5661_(
                        Component.m_237115_("message.modular_machinery_reborn.assembly.success")
                                .m_130940_(ChatFormatting.GREEN),
                        false);
            }
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Assemblies and cooldown entries don't survive logout, and the cooldown map doesn't grow
        // with past players.
        MachineAssemblyManager.removeAllOf(event.getEntity().m_20148_());
        LAST_REQUEST.remove(event.getEntity().m_20148_());
    }
}
