/*
 * Registers one requirement type per magic family when the class loads, each with its own handler,
 * and builds magic requirements from recipe JSON or from a network buffer. read checks the type of
 * each field and fills in defaults for missing bounds. It reads integer-unit amounts and bounds
 * through JsonNumbers, then leaves the remaining checks to the MagicRequirement constructor, whose
 * errors it tags with the source id. write and readBody carry the amount, variant, bounds and
 * per-tick flag in the same order.
 */
package com.brinetec.modularmachinery.magic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RequirementType;
import com.brinetec.modularmachinery.util.JsonNumbers;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MagicRequirements {

    /**
     * Holds an entry for every MagicFamily value once the static block has run.
     */
    private static final Map<MagicFamily, RequirementType> TYPES =
            new EnumMap<>(MagicFamily.class);

    static {
        for (var family : MagicFamily.values())
            TYPES.put(family, RequirementType.of(
                    new ResourceLocation("modular_machinery_reborn", family.path()),
                    new Handler(family), family.modId));
    }

    private MagicRequirements() {}

    public static RequirementType type(MagicFamily family) {
        return TYPES.get(family);
    }

    /**
     * A missing key gives the fallback. A present value must be a finite JSON number, so a string
     * such as "5" or a boolean is rejected rather than converted.
     */
    private static double number(JsonObject json, String key, double fallback) {
        if (!json.has(key)) return fallback;
        var element = json.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()
                || !Double.isFinite(element.getAsDouble()))
            throw new JsonParseException(key + " must be a finite number");
        return element.getAsDouble();
    }

    private record Handler(MagicFamily family) implements RequirementType.Handler {

        @Override
        public MachineRequirement read(JsonObject json, IOType io, Object sourceId) {
            // Ember also accepts its amount under "ember". When both keys are present, "amount"
            // wins.
            if (!json.has("amount") && (family != MagicFamily.EMBER || !json.has("ember")))
                throw new JsonParseException("Missing magic amount in " + sourceId);
            var variant = "";
            if (family == MagicFamily.AURA) {
                if (!json.has("aura-type") || !json.get("aura-type").isJsonPrimitive()
                        || !json.get("aura-type").getAsJsonPrimitive().isString())
                    throw new JsonParseException("aura-type must be a resource id");
                var id = ResourceLocation.m_135820_(json.get("aura-type").getAsString());
                if (id == null) throw new JsonParseException("Invalid aura-type");
                // Stores the string form of the parsed id rather than the raw JSON text.
                variant = id.toString();
            } else if (family == MagicFamily.WILL) {
                if (json.has("will-type") && (!json.get("will-type").isJsonPrimitive()
                        || !json.get("will-type").getAsJsonPrimitive().isString()))
                    throw new JsonParseException("will-type must be a string");
                // Will-type defaults to "default" and is lowercased, so "Corrosive" is accepted.
                variant = json.has("will-type")
                        ? json.get("will-type").getAsString().toLowerCase(Locale.ROOT)
                        : "default";
                if (!List.of("default", "corrosive", "destructive", "vengeful", "steadfast").contains(variant))
                    throw new JsonParseException("Unknown will-type: " + variant);
            }
            if (json.has("perTick") && (!json.get("perTick").isJsonPrimitive()
                    || !json.get("perTick").getAsJsonPrimitive().isBoolean()))
                throw new JsonParseException("perTick must be a boolean");
            // Aura uses the min-aura and max-aura keys. Default floors are Integer.MIN_VALUE for
            // aura and 0 for the rest. Default ceilings are 100 for will, Double.MAX_VALUE for
            // ember and Integer.MAX_VALUE for the others.
            var minimum = number(json, family == MagicFamily.AURA ? "min-aura" : "min",
                    family == MagicFamily.AURA ? Integer.MIN_VALUE : 0D);
            var maximum = number(json, family == MagicFamily.AURA ? "max-aura" : "max",
                    family == MagicFamily.WILL ? 100D
                            : family == MagicFamily.EMBER ? Double.MAX_VALUE : Integer.MAX_VALUE);
            var key = json.has("amount") ? "amount" : "ember";
            // Integer families limit the amount to 0..Integer.MAX_VALUE here. Other families
            // accept any finite number, and the constructor rejects negatives.
            var amount = family.integerUnits()
                    ? JsonNumbers.integer(json.get(key), 0, Integer.MAX_VALUE, sourceId + " " + key)
                    : number(json, key, 0D);
            // Present bounds are read again so that integer families must give whole int values.
            // The number calls above have already required them to be finite.
            if (family.integerUnits()) {
                var minKey = family == MagicFamily.AURA ? "min-aura" : "min";
                var maxKey = family == MagicFamily.AURA ? "max-aura" : "max";
                if (json.has(minKey))
                    minimum = JsonNumbers.integer(json.get(minKey), Integer.MIN_VALUE, Integer.MAX_VALUE, sourceId + " " + minKey);
                if (json.has(maxKey))
                    maximum = JsonNumbers.integer(json.get(maxKey), Integer.MIN_VALUE, Integer.MAX_VALUE, sourceId + " " + maxKey);
            }
            // Constructor failures become a JsonParseException naming the source, so recipe
            // loading reports them like any other format error.
            try {
                return new MagicRequirement(io, family, amount, variant,
                        minimum, maximum, json.has("perTick") && json.get("perTick").getAsBoolean());
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage() + " in " + sourceId, e);
            }
        }

        @Override
        public void write(FriendlyByteBuf buf, MachineRequirement req) {
            var magic = (MagicRequirement) req;
            buf.m_130070_(magic.ioType().name());
            // readBody reads back these fields after the IO name in exactly this order: amount,
            // variant, minimum, maximum, then perTick.
            buf.writeDouble(magic.amount);
            buf.m_130070_(magic.variant);
            buf.writeDouble(magic.minimum);
            buf.writeDouble(magic.maximum);
            buf.writeBoolean(magic.perTick());
        }

        @Override
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType io) {
            // Java evaluates arguments left to right, which gives the read order the buffer needs.
            // Decoded values go through the same constructor checks as JSON input.
            return new MagicRequirement(io, family, buf.readDouble(), buf.m_130277_(),
                    buf.readDouble(), buf.readDouble(), buf.readBoolean());
        }

        @Override
        public RecipeModifier.Target modifierTarget() {
            return RecipeModifier.Target.valueOf(family.name());
        }
    }
}
