/*
 * Server-side entry points for the construct tool: opening the panel, clicking blocks and panel
 * actions. Each one checks the player with allowed, works on that player's ConstructSession from
 * ServerSelections, and finishes with sync. sync sends the selected positions and a JSON snapshot
 * of the session. Panel actions carry the revision the client last saw and are refused on a
 * mismatch. Errors go back in the snapshot instead of propagating.
 */
package com.brinetec.modularmachinery.selection;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineDirectory;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.network.ConstructToolStatePacket;
import com.brinetec.modularmachinery.network.SelectionSyncPacket;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ConstructToolService {
    public enum Action { APPLY, UNDO, REDO, CLEAR, PREVIEW, EXPORT, PREVIOUS_PAGE, NEXT_PAGE }

    private ConstructToolService() {
    }

    /**
     * Requires a non-null player that passes both checks and holds the construct tool in one of
     * the two held stacks checked.
     */
    public static boolean allowed(ServerPlayer player) {
        return player != null && player.m_7500_() && player.m_20310_(2)
                && (player.m_21205_().m_150930_(ModItems.CONSTRUCT_TOOL.get())
                || player.m_21206_().m_150930_(ModItems.CONSTRUCT_TOOL.get()));
    }

    public static void open(ServerPlayer player, BlockPos controller) {
        if (!allowed(player)) {
            return;
        }
        // Setting the controller bumps the revision, so requests sent at an older revision are
        // refused afterwards.
        ConstructSession session = ServerSelections.session(player);
        if (controller != null) {
            session.controller(controller);
            ConstructOptions current = session.options();
            // First use, or an automatic identity reused on a different controller, gets a fresh identity.
            if (session.needsIdentitySuggestion(controller)) {
                BlockEntity blockEntity = player.m_9236_().m_7702_(controller);
                ResourceLocation boundId = blockEntity instanceof MachineControllerBlockEntity machine
                        ? machine.previewMachineId() : null;
                // Without a bound machine, a random id is built from a UUID with its dashes
                // removed, which gives 32 hex digits after "machine_".
                String generatedId = boundId == null
                        ? "modular_machinery_reborn:machine_" + UUID.randomUUID().toString().replace("-", "")
                        : boundId.toString();
                // The registry's localized name is used only when the bound id is registered;
                // otherwise the current name stays.
                String suggestedName = boundId == null ? current.displayName()
                        : MachineRegistry.byId(boundId).map(MachineDefinition::localizedName)
                                .orElse(current.displayName());
                session.suggestMachineIdentity(controller, generatedId, suggestedName);
            }
        }
        // Opens tab 1 when a controller was clicked and tab 0 otherwise.
        sync(player, true, controller == null ? 0 : 1, "", "");
    }

    public static void click(ServerPlayer player, BlockPos position) {
        if (!allowed(player)) {
            return;
        }
        try {
            ServerSelections.session(player).click(player.m_9236_(), position);
            sync(player, false, 0, "", "");
        } catch (RuntimeException exception) {
            player.m_5661_(Component.m_237110_(
                    "tool.modular_machinery_reborn.error", exception.getMessage()), false);
            sync(player, false, 0, "", "");
        }
    }

    public static void handle(ServerPlayer player, Action action, long revision, String optionsJson) {
        if (!allowed(player)) {
            return;
        }
        ConstructSession session = ServerSelections.session(player);
        // A request made at an older revision could act on a selection or draft the player never
        // saw, so it is refused.
        if (revision != session.revision()) {
            sync(player, true, 0, "error", "Tool state changed; reopen the panel");
            return;
        }
        try {
            int tab = 0;
            switch (action) {
                // Options come from client JSON and pass through ConstructOptions validation;
                // applying them also resets the corner.
                case APPLY -> session.options(ConstructOptions.read(JsonParser.parseString(optionsJson).getAsJsonObject()));
                case UNDO -> session.undo();
                case REDO -> session.redo();
                case CLEAR -> session.clear();
                case PREVIEW -> {
                    long tick = player.m_9236_().m_46467_();
                    if (tick < session.nextExpensiveTick) {
                        throw new IllegalArgumentException("Please wait before another preview");
                    }
                    // The 5-tick wait starts before the checks below, so a failed preview must
                    // wait too.
                    session.nextExpensiveTick = tick + 5;
                    checkControllerRange(player, session);
                    // Applying options bumps the revision before the draft is built, so the draft
                    // carries the new revision that EXPORT must then match.
                    session.options(ConstructOptions.read(JsonParser.parseString(optionsJson).getAsJsonObject()));
                    session.draft = ConstructExport.prepare(player.m_9236_(), session,
                            player.m_36316_().getName());
                    tab = 2;
                }
                case EXPORT -> {
                    checkControllerRange(player, session);
                    // Files go to an "exports" directory beside the machine directory; a
                    // successful save clears the session.
                    Path saved = ConstructExport.save(player.m_9236_(), session,
                            MachineDirectory.directory().resolveSibling("exports"));
                    // Returns early so the shared sync below, which would open tab 0, is skipped.
                    sync(player, true, 1, "saved", saved.getFileName().toString());
                    return;
                }
                case PREVIOUS_PAGE -> {
                    // Page moves leave the revision unchanged; the sync below skips the selection
                    // packet for them.
                    session.previewPage = Math.max(0, session.previewPage - 1);
                    tab = 2;
                }
                case NEXT_PAGE -> {
                    if (session.draft != null) {
                        // Clamped to the last page; without a draft the page does not move.
                        session.previewPage = Math.min(session.draft.pages() - 1, session.previewPage + 1);
                    }
                    tab = 2;
                }
            }
            sync(player, true, tab, "", "", action == Action.PREVIOUS_PAGE || action == Action.NEXT_PAGE);
        } catch (Exception exception) {
            // A failed export shows tab 2 and other failures show tab 1; a null message is sent as
            // the text "null".
            sync(player, true, action == Action.EXPORT ? 2 : 1, "error",
                    String.valueOf(exception.getMessage()));
        }
    }

    private static void checkControllerRange(ServerPlayer player, ConstructSession session) {
        BlockPos controller = session.controller();
        // The limit is 64 * 64 = 4096, measured from the block's center (+0.5 on each axis).
        if (controller == null || player.m_20275_(controller.m_123341_() + 0.5,
                controller.m_123342_() + 0.5, controller.m_123343_() + 0.5) > 64.0 * 64.0) {
            throw new IllegalArgumentException("Click a controller within 64 blocks");
        }
    }

    /**
     * Builds the client's view of a session. The message is cut to 512 chars, and the preview
     * holds only the current page.
     */
    public static JsonObject snapshot(ConstructSession session, String dimension, String messageKind, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("dimension", dimension);
        object.addProperty("revision", session.revision());
        object.add("options", session.options().json());
        object.addProperty("count", session.selection.size());
        object.addProperty("bounds", session.selection.boundsText());
        // Undo is offered while a corner is pending, since undo then cancels it.
        object.addProperty("undo", session.corner() != null || session.selection.canUndo());
        object.addProperty("redo", session.selection.canRedo());
        object.addProperty("controller", session.controller() == null ? "-" : session.controller().m_123344_());
        if (session.corner() != null) {
            JsonArray corner = new JsonArray();
            corner.add(session.corner().m_123341_());
            corner.add(session.corner().m_123342_());
            corner.add(session.corner().m_123343_());
            // The corner array is present only while a box is half-picked.
            object.add("corner", corner);
        }
        object.addProperty("kind", messageKind);
        object.addProperty("message", message.substring(0, Math.min(message.length(), 512)));
        object.addProperty("page", session.previewPage);
        object.addProperty("pages", session.draft == null ? 0 : session.draft.pages());
        object.addProperty("filename", session.draft == null ? "" : session.draft.filename());
        object.addProperty("preview", session.draft == null ? "" : session.draft.page(session.previewPage));
        return object;
    }

    public static void sync(ServerPlayer player, boolean openActiveTab, int preferredTab, String messageKind,
            String message) {
        sync(player, openActiveTab, preferredTab, messageKind, message, false);
    }

    public static void sync(ServerPlayer player, boolean openActiveTab, int preferredTab, String messageKind,
            String message, boolean statePageOnly) {
        ConstructSession sessionState = ServerSelections.session(player);
        // Page-only updates skip resending the selected positions.
        if (!statePageOnly) {
            SelectionSyncPacket.sendTo(player, sessionState.selection.positions());
        }
        ConstructToolStatePacket.sendTo(player, snapshot(sessionState,
                player.m_9236_().m_46472_().m_135782_().toString(), messageKind, message), openActiveTab, preferredTab);
    }
}
