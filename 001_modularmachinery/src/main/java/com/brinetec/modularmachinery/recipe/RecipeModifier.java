/*
 * One change to a recipe's numbers: for requirements of one target kind and one direction, either
 * adds a value to or multiplies the amount (or, with affectsChance, the chance). The DURATION
 * target changes the recipe time instead. JSON form:
 * {"target": "item", "io": "input", "operation": 0|1, "multiplier": 0.5, "affectChance": false}.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The compact constructor validates every instance, including those made by parse, read and load.
 */
public record RecipeModifier(Target target, IOType ioTarget, float value, Operation operation, boolean affectsChance) {

    /** 0 adds, 1 multiplies, as the JSON "operation" number says. */
    public enum Operation { ADD, MULTIPLY }

    /**
     * What a modifier applies to. Requirement kinds resolve to one of these through their
     * RequirementType.modifierTarget(); ALL reaches every kind, DURATION the recipe time.
     */
    public enum Target { ITEM, FLUID, ENERGY, DURATION, ALL, MANA, AURA, LIFEESSENCE, WILL, AIR, EMBER }

    /**
     * Null components and a NaN or infinite value are refused here, so corrupt network or NBT data
     * fails at construction too.
     */
    public RecipeModifier {
        if (target == null || ioTarget == null || operation == null) {
            throw new IllegalArgumentException("A recipe modifier needs a target, an io and an operation");
        }
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("A recipe modifier's value must be finite");
        }
    }

    /** Whether this modifier changes a value of the given target, direction and kind. */
    public boolean appliesTo(Target requested, IOType io, boolean chance) {
        // Chance modifiers and amount modifiers never apply to each other's values.
        if (affectsChance != chance) return false;
        // DURATION only ever matches DURATION, whatever the io, so a target of ALL never reaches
        // recipe time. For example, ALL asked about DURATION gives false.
        if (requested == Target.DURATION || target == Target.DURATION) return requested == target;
        // Outside duration, the target must be the same kind or ALL, and the direction must match
        // exactly; an ITEM/INPUT modifier leaves item outputs untouched.
        return (target == requested || target == Target.ALL) && ioTarget == io;
    }

    public static RecipeModifier parse(JsonElement json, Object where) {
        if (json == null || !json.isJsonObject()) {
            throw new JsonParseException("A recipe modifier in " + where + " must be an object with"
                    + " 'target', 'io', 'operation' and 'multiplier'");
        }
        JsonObject object = json.getAsJsonObject();
        // All four keys are required; affectChance is the only optional one.
        for (String key : new String[]{"target", "io", "operation", "multiplier"}) {
            if (!object.has(key)) throw new JsonParseException("Missing '" + key + "' in a recipe modifier of " + where);
        }
        Target target = targetByName(object.get("target").getAsString(), where);
        IOType io = IOType.byName(object.get("io").getAsString());
        int op;
        // A value that can't be read as an int is rethrown as a JsonParseException that states the
        // allowed values.
        try {
            op = object.get("operation").getAsInt();
        } catch (RuntimeException e) {
            throw new JsonParseException("'operation' of a recipe modifier in " + where + " must be 0 (add) or 1 (multiply)");
        }
        if (op != 0 && op != 1) {
            throw new JsonParseException("'operation' of a recipe modifier in " + where + " must be 0 (add) or 1 (multiply), got " + op);
        }
        float value;
        try {
            value = object.get("multiplier").getAsFloat();
        } catch (RuntimeException e) {
            throw new JsonParseException("'multiplier' of a recipe modifier in " + where + " must be a number");
        }
        if (!Float.isFinite(value)) {
            throw new JsonParseException("'multiplier' of a recipe modifier in " + where + " must be finite");
        }
        boolean chance = false;
        JsonElement affect = object.get("affectChance");
        if (affect != null) {
            if (!affect.isJsonPrimitive() || !affect.getAsJsonPrimitive().isBoolean()) {
                throw new JsonParseException("'affectChance' of a recipe modifier in " + where + " must be true or false");
            }
            chance = affect.getAsBoolean();
        }
        // The already-checked op maps as 0 to ADD and 1 to MULTIPLY.
        return new RecipeModifier(target, io, value, op == 0 ? Operation.ADD : Operation.MULTIPLY, chance);
    }

    /**
     * A target name: "duration" (also "speed", "time"), a registered requirement type such as
     * "item" or "modular_machinery_reborn:fluid", or a Target constant name.
     */
    public static Target targetByName(String raw, Object where) {
        // The namespace is dropped for the duration and constant checks, but the registry lookup
        // gets the full trimmed name. For example, modular_machinery_reborn:fluid gives path
        // fluid, which matches Target.FLUID before the registry is consulted.
        String name = raw == null ? "" : raw.trim();
        String path = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
        String lower = path.toLowerCase(Locale.ROOT);
        // These aliases are checked first, so "time" resolves to DURATION even if some type had
        // that name.
        if (lower.equals("duration") || lower.equals("speed") || lower.equals("time")) return Target.DURATION;
        for (Target target : Target.values()) {
            if (target.name().equalsIgnoreCase(lower)) return target;
        }
        RequirementType type = RequirementTypes.byName(name);
        if (type != null) return type.modifierTarget();
        throw new JsonParseException("Unknown modifier target '" + raw + "' in " + where
                + "; use duration, a requirement type (" + RequirementTypes.ids() + ") or one of "
                + java.util.Arrays.toString(Target.values()));
    }

    /**
     * Writes target, io, value, operation and chance in the order read expects them.
     */
    public static void write(FriendlyByteBuf buf, RecipeModifier modifier) {
        buf.m_130068_(modifier.target);
        buf.m_130068_(modifier.ioTarget);
        buf.writeFloat(modifier.value);
        buf.m_130068_(modifier.operation);
        buf.writeBoolean(modifier.affectsChance);
    }

    public static RecipeModifier read(FriendlyByteBuf buf) {
        Target target = buf.m_130066_(Target.class);
        IOType io = buf.m_130066_(IOType.class);
        float value = buf.readFloat();
        Operation operation = buf.m_130066_(Operation.class);
        // The chance flag is read last as an argument, matching the order it was written.
        return new RecipeModifier(target, io, value, operation, buf.readBoolean());
    }

    /**
     * Enums are saved by constant name rather than position, so the NBT form doesn't depend on
     * constant order.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("target", target.name());
        tag.m_128359_("io", ioTarget.name());
        tag.m_128350_("value", value);
        tag.m_128359_("operation", operation.name());
        tag.m_128379_("chance", affectsChance);
        return tag;
    }

    /**
     * An unknown or missing enum name makes valueOf throw, and the compact constructor then checks
     * the loaded value.
     */
    public static RecipeModifier load(CompoundTag tag) {
        return new RecipeModifier(Target.valueOf(tag.m_128461_("target")), IOType.valueOf(tag.m_128461_("io")),
                tag.m_128457_("value"), Operation.valueOf(tag.m_128461_("operation")), tag.m_128471_("chance"));
    }
}
