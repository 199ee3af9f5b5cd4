/*
 * Performs the simple editor edits on recipe JSON. It lists input and output requirement indices,
 * converts recipeTime ticks to and from seconds, manages one plain energy input, adds
 * requirements, picks resources and steps amounts. energyIndex decides whether energy can be shown
 * as one value, and visibleIndices hides that entry from the input list.
 */
package com.brinetec.modularmachinery.authoring;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class RecipeQuickEdit {
	private RecipeQuickEdit() {}

	public static List<Integer> indices(com.google.gson.JsonObject root, boolean input) {
		List<Integer> result = new java.util.ArrayList<>();
		if (!root.has("requirements") || !root.get("requirements").isJsonArray()) return result;
		JsonArray array = root.getAsJsonArray("requirements");
		for (int i = 0; i < array.size(); i++) if (array.get(i).isJsonObject()) {
			// Anything whose io-type isn't exactly output counts as an input, including entries
			// with no io-type. Indices are positions in the full array.
			com.google.gson.JsonObject req = array.get(i).getAsJsonObject(); String mode = text(req, "io-type"); boolean output = "output".equals(mode);
			if (input != output) result.add(i);
		}
		return List.copyOf(result);
	}

	public static String text(com.google.gson.JsonObject object, String key) {
		com.google.gson.JsonElement value = object.get(key);
		return value == null ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	public static String seconds(com.google.gson.JsonObject root) {
		// A missing recipeTime is read as one tick. The value must be whole and between 1 and
		// 2147483647. At 20 ticks per second, 30 gives 1.5 and 40 gives 2.
		String ticks = text(root, "recipeTime"); BigDecimal value = new BigDecimal(ticks.isEmpty() ? "1" : ticks);
		if (value.compareTo(BigDecimal.ONE) < 0 || value.compareTo(BigDecimal.valueOf(2147483647L)) > 0) throw new IllegalArgumentException("Invalid recipe duration"); value.toBigIntegerExact(); return value.divide(BigDecimal.valueOf(20L)).stripTrailingZeros().toPlainString();
	}

	public static String energy(com.google.gson.JsonObject root) {
		// Returns null when energy can't be shown as one value, and 0 when there is no energy
		// input.
		int index = energyIndex(root); return index == -2 ? null : index < 0 ? "0" : text(root.getAsJsonArray("requirements").get(index).getAsJsonObject(), "energyPerTick");
	}

	// -1: no simple energy input, -2: more than one or one with extra fields
	private static int energyIndex(com.google.gson.JsonObject root) {
		int found = -1;
		for (int i : indices(root, true)) {
			com.google.gson.JsonObject req = root.getAsJsonArray("requirements").get(i).getAsJsonObject();
			if (!"energy".equals(RecipeDocument.kind(req))) continue;
			// A second energy input, or one with keys beyond type, io-type and energyPerTick,
			// yields -2.
			if (found >= 0 || !Set.of("type", "io-type", "energyPerTick").containsAll(req.keySet())) return -2;
			found = i;
		}
		return found;
	}

	public static List<Integer> visibleIndices(com.google.gson.JsonObject root, boolean input) {
		int energy = input ? energyIndex(root) : -1; return indices(root, input).stream().filter(i -> i != energy).toList();
	}

	public static com.google.gson.JsonObject overview(com.google.gson.JsonObject source, String seconds, String energy) {
		// The limit is Integer.MAX_VALUE / 20 = 107374182.35 seconds.
		BigDecimal duration = new BigDecimal(seconds.trim()); if (duration.signum() <= 0 || duration.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE).divide(BigDecimal.valueOf(20))) > 0) throw new IllegalArgumentException("Duration is outside the supported range");
		// Seconds must give whole ticks: 1.55 gives 31, but 1.525 gives 30.5 and toBigIntegerExact
		// throws.
		BigInteger ticks = duration.multiply(BigDecimal.valueOf(20)).toBigIntegerExact(); if (ticks.signum() <= 0 || ticks.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) throw new IllegalArgumentException("Duration must be positive, in whole ticks (0.05 seconds), up to 2147483647 ticks");
		// Blank energy means zero. 1.0 passes, but 1.5 makes longValueExact throw.
		long rate = energy == null || energy.isBlank() ? 0 : new BigDecimal(energy.trim()).longValueExact(); if (rate < 0) throw new IllegalArgumentException("Energy must be a non-negative whole FE/t value");
		com.google.gson.JsonObject result = source.deepCopy(); result.addProperty("recipeTime", ticks.intValueExact());
		if (energy != null) {
			int index = energyIndex(result); if (index == -2) throw new IllegalArgumentException("Edit advanced energy requirements individually");
			JsonArray requirements = array(result);
			// A zero rate adds nothing when no energy input exists, but it overwrites an existing
			// one. A new entry gets no io-type here, which indices still counts as an input.
			if (rate > 0 || index >= 0) {
				com.google.gson.JsonObject req = index < 0 ? RecipeDocument.requirement("energy") : requirements.get(index).getAsJsonObject();
				req.addProperty("energyPerTick", rate); if (index < 0) { checkSpace(requirements); requirements.add(req); }
			}
		}
		return result;
	}

	public static JsonArray array(com.google.gson.JsonObject root) { if (!root.has("requirements")) root.add("requirements", new JsonArray()); return root.getAsJsonArray("requirements"); }
	/**
	 * At most 64 entries, so adding a 65th is refused.
	 */
	public static void checkSpace(JsonArray array) { if (array.size() >= RecipeDocument.MAX_REQUIREMENTS) throw new IllegalArgumentException("At most 64 requirements"); }

	public static int add(com.google.gson.JsonObject root, String kind, boolean input) {
		JsonArray array = array(root); checkSpace(array); com.google.gson.JsonObject req = RecipeDocument.requirement(kind);
		req.addProperty("io-type", input ? "input" : "output"); array.add(req); return array.size() - 1;
	}

	public static com.google.gson.JsonObject resource(com.google.gson.JsonObject original, String kind, String id) {
		if (!RecipeDocument.TYPES.contains(kind)) throw new IllegalArgumentException("Unsupported resource type");
		// A null original, or one of another kind, is replaced by a fresh requirement.
		com.google.gson.JsonObject next = original != null && RecipeDocument.kind(original).equals(kind) ? original.deepCopy() : RecipeDocument.requirement(kind);
		// An empty resource key means the kind takes no id, so id is ignored.
		String key = RecipeDocument.resourceKey(kind); if (!key.isEmpty()) next.addProperty(key, id); return next;
	}

	public static boolean adjust(com.google.gson.JsonObject req, int delta) {
		if (delta == 0 || req.has("minAmount") || req.has("maxAmount")) return false;
		String kind = RecipeDocument.kind(req), key = RecipeDocument.amountKey(kind), value = text(req, key);
		// Amounts with extreme scale or precision are refused before any arithmetic.
		if (value.isBlank()) return false; BigDecimal current = new BigDecimal(value); if (current.scale() > 324 || current.scale() < -308 || current.precision() > 1024) return false;
		boolean fractional = kind.equals("will") || kind.equals("ember");
		BigDecimal min = BigDecimal.valueOf(List.of("item", "fluid", "gas").contains(kind) ? 1 : 0); BigDecimal max = BigDecimal.valueOf(kind.equals("energy") ? Long.MAX_VALUE : Integer.MAX_VALUE); if (fractional) max = BigDecimal.valueOf(Double.MAX_VALUE);
		// Clamped both before and after adding delta. An item amount of 1 with delta -5 gives -4,
		// which is raised to the minimum of 1.
		BigDecimal amount = current.max(min).min(max).add(BigDecimal.valueOf(delta)).max(min).min(max);
		// Whole-number kinds throw on a fractional amount, such as 2.5 + 1.
		if (!fractional) amount.toBigIntegerExact();
		req.addProperty(key, amount); return true;
	}

	public static String suggestedId() { return "modular_machinery_reborn:custom/recipe_" + UUID.randomUUID().toString().replace("-", ""); }
}
