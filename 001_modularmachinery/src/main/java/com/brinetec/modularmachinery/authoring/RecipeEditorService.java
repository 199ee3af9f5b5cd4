/*
 * Runs one recipe editing session per player on the server. open checks permission, creates a
 * Session and sends the starting state. handle then serves the client's validate, export and close
 * requests: validation builds a Draft through prepare, and export writes that draft through save.
 * Every reply comes from state and carries the token and revision that the client must send back.
 * Sessions sit in one shared map keyed by player UUID.
 */
package com.brinetec.modularmachinery.authoring;

import com.google.gson.JsonArray;
import com.brinetec.modularmachinery.machine.MachineDirectory;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.network.RecipeEditorStatePacket;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.selection.MachineFragmentWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModList;

public final class RecipeEditorService {
	public enum Action { VALIDATE, EXPORT, CLOSE }
	/**
	 * Maps a requirement kind to the mod it needs. open lists kinds whose mod isn't loaded as
	 * absent, and prepare rejects any draft that uses one.
	 */
	public static final Map<String, String> MODS = Map.of("gas", "mekanism", "mana", "botania", "aura", "naturesaura", "lifeessence", "bloodmagic", "will", "bloodmagic", "compressed_air", "pneumaticcraft", "ember", "embers");

	/**
	 * The token identifies this opening of the editor. revision counts validate and export steps.
	 * nextRequest is the earliest counter value at which handle takes another request.
	 */
	public static final class Session {
		public final UUID token = UUID.randomUUID();
		public long revision;
		public long nextRequest;
		public Draft draft;
		public void validate(String id, String source, RecipeDocument.Format format) {
			// The draft is cleared and revision bumped before prepare runs. A failed validation
			// therefore leaves nothing to export and still makes older client state stale.
			draft = null; revision++; draft = prepare(id, source, format);
		}
		public Path export(String id, String source, RecipeDocument.Format format, Path directory, String playerName) throws IOException {
			// Only the exact id, source and format last validated can be exported, so any edit
			// since then needs a new validation.
			if (draft == null || !draft.matches(id, source, format)) throw new IllegalArgumentException("The draft changed; validate it before exporting");
			// The inputs are checked again instead of reusing the stored content. draft and
			// revision change only after save returns, so a failed write keeps the draft for a
			// retry.
			Draft checked = prepare(id, source, format); Path saved = save(checked, directory, playerName); draft = null; revision++; return saved;
		}
	}

	public record Draft(String id, String source, RecipeDocument.Format format, String content, List<String> summary) {
		public boolean matches(String id, String source, RecipeDocument.Format format) { return this.id.equals(id) && this.source.equals(source) && this.format == format; }
	}

	/**
	 * Opening again replaces a player's session, so requests carrying the old token are ignored.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private RecipeEditorService() {}

	/**
	 * Both m_7500_() and m_20310_(2) must hold, and a null player is never allowed.
	 */
	public static boolean allowed(ServerPlayer player) { return player != null && player.m_7500_() && player.m_20310_(2); }

	public static void open(ServerPlayer player, String machine) {
		if (!allowed(player)) { player.m_5661_(Component.m_237115_("editor.modular_machinery_reborn.permission"), false); return; }
		Session session = new Session(); SESSIONS.put(player.m_20148_(), session);
		com.google.gson.JsonObject state = state(session, "", "");
		state.addProperty("suggestedId", RecipeQuickEdit.suggestedId());
		JsonArray machines = new JsonArray();
		// The machine ids are sorted and capped at 512, so the default machine below is always the
		// first in sorted order.
		MachineRegistry.all().stream().map(m -> m.id().toString()).sorted().limit(512).forEach(machines::add);
		state.add("machines", machines); JsonArray absent = new JsonArray(); MODS.forEach((kind, mod) -> { if (!ModList.get().isLoaded(mod)) absent.add(kind); }); state.add("absent", absent);
		// With a blank machine argument, the draft targets the first machine, or custom:machine
		// when none is registered. The draft always starts with an empty requirements array.
		com.google.gson.JsonObject initial = RecipeDocument.create(machine.isBlank() ? machines.isEmpty() ? "custom:machine" : machines.get(0).getAsString() : machine); initial.add("requirements", new JsonArray()); state.addProperty("source", initial.toString());
		state.addProperty("dimension", player.m_9236_().m_46472_().m_135782_().toString());
		RecipeEditorStatePacket.sendTo(player, state, true);
	}

	/**
	 * Builds a Draft, or throws IllegalArgumentException with a message for the client. The checks
	 * run in this order: mods for each requirement kind, RecipeDocument.validate, every machine
	 * registered, and formatted content of at most 64 * 1024 = 65536 characters. The summary then
	 * gains port warnings for each known machine and an install hint for the chosen format.
	 */
	public static Draft prepare(String id, String source, RecipeDocument.Format format) {
		ResourceLocation recipeId = RecipeDocument.id(id); com.google.gson.JsonObject root = RecipeDocument.read(source);
		if (root.has("requirements")) for (com.google.gson.JsonElement element : root.getAsJsonArray("requirements")) {
			String kind = RecipeDocument.kind(element.getAsJsonObject()); String mod = MODS.get(kind);
			if (mod != null && !ModList.get().isLoaded(mod)) throw new IllegalArgumentException("Requires mod: " + mod);
		}
		MachineRecipe recipe = RecipeDocument.validate(recipeId, root);
		for (ResourceLocation machine : recipe.machineIds()) if (MachineRegistry.byId(machine).isEmpty()) throw new IllegalArgumentException("Unknown machine: " + machine);
		String content = RecipeDocument.content(recipeId, root, format); if (content.length() > 64 * 1024) throw new IllegalArgumentException("Formatted export exceeds 65536 characters; reduce the draft");
		java.util.List<String> summary = new java.util.ArrayList<>(RecipeDocument.summary(root));
		recipe.machineIds().forEach(machine -> MachineRegistry.byId(machine).ifPresent(def -> summary.addAll(RecipeDocument.portWarnings(root, def))));
		summary.add(format == RecipeDocument.Format.JSON ? "Install as data/" + recipeId.m_135827_() + "/recipes/" + recipeId.m_135815_() + ".json" : "Install in kubejs/server_scripts/; keep the .id() value.");
		return new Draft(id, source, format, content, List.copyOf(summary));
	}

	public static Path save(Draft draft, Path directory, String playerName) throws IOException {
		// The file name comes from the player name and the current time, with a leading machine-
		// prefix swapped for recipe-.
		String name = MachineFragmentWriter.fileNameFor(playerName, LocalDateTime.now()).replaceFirst("^machine-", "recipe-");
		// Drops the last five characters, so a name ending in .json ends in .js instead.
		if (draft.format() == RecipeDocument.Format.KUBEJS) name = name.substring(0, name.length() - 5) + ".js";
		return MachineFragmentWriter.write(directory, name, draft.content());
	}

	public static void handle(ServerPlayer player, UUID token, long revision, Action action, String id, String source, RecipeDocument.Format format) {
		// Requests from a disallowed player or with an unknown token get no reply at all.
		if (!allowed(player)) return; Session session = SESSIONS.get(player.m_20148_()); if (session == null || !session.token.equals(token)) return;
		// Close is handled before the revision check, so a client with a stale revision can still
		// end its session.
		if (action == Action.CLOSE) { SESSIONS.remove(player.m_20148_()); return; }
		if (revision != session.revision) { RecipeEditorStatePacket.sendTo(player, state(session, "error", "Editor state changed; validate again"), false); return; }
		long now = player.f_8924_.m_129921_(); if (now < session.nextRequest) { RecipeEditorStatePacket.sendTo(player, state(session, "error", "Please wait before another request"), false); return; }
		// The throttle moves forward before the action runs, so failed requests count too. A
		// request at counter 100 blocks others until 105, while revision rejections above never
		// move it.
		session.nextRequest = now + 5;
		try {
			// Any other action is EXPORT, written to exports/recipes beside the machine directory.
			// Every exception becomes an error reply, and a null message is sent as the text null.
			if (action == Action.VALIDATE) { session.validate(id, source, format); RecipeEditorStatePacket.sendTo(player, state(session, "valid", ""), false); }
			else { Path saved = session.export(id, source, format, MachineDirectory.directory().resolveSibling("exports").resolve("recipes"), player.m_36316_().getName()); RecipeEditorStatePacket.sendTo(player, state(session, "saved", saved.getFileName().toString()), false); }
		} catch (Exception error) { RecipeEditorStatePacket.sendTo(player, state(session, "error", String.valueOf(error.getMessage())), false); }
	}

	/**
	 * Messages are cut to 1500 characters. With no draft, ready is false and the preview and
	 * reviewed fields are empty.
	 */
	public static com.google.gson.JsonObject state(Session session, String kind, String message) {
		com.google.gson.JsonObject state = new com.google.gson.JsonObject(); state.addProperty("token", session.token.toString()); state.addProperty("revision", session.revision); state.addProperty("kind", kind); state.addProperty("message", message.substring(0, Math.min(1500, message.length())));
		Draft draft = session.draft; state.addProperty("ready", draft != null); state.addProperty("preview", draft == null ? "" : draft.content()); state.addProperty("reviewedId", draft == null ? "" : draft.id()); state.addProperty("reviewedSource", draft == null ? "" : draft.source()); state.addProperty("reviewedFormat", draft == null ? "" : draft.format().name());
		JsonArray lines = new JsonArray(); if (draft != null) draft.summary().forEach(lines::add); state.add("summary", lines); return state;
	}

	/**
	 * Each of these lifecycle handlers drops the player's session, and stopped clears every
	 * session.
	 */
	public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { SESSIONS.remove(e.getEntity().m_20148_()); }
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { SESSIONS.remove(e.getEntity().m_20148_()); }
	public static void respawn(PlayerEvent.PlayerRespawnEvent e) { SESSIONS.remove(e.getEntity().m_20148_()); }
	public static void stopped(ServerStoppedEvent e) { SESSIONS.clear(); }
}
