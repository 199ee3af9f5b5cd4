package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.netty.buffer.Unpooled;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Turns one {@code requirements[]} JSON element into a
 * {@link MachineRequirement}, and writes/reads requirements on the wire.
 * <p>
 * {@link #parse} is the JSON load path; {@link #write}/{@link #read} are one
 * matched pair for the network buffer.
 * <p>
 * Unknown type → a {@link JsonParseException} naming the types that are
 * registered.
 */
public final class MachineRequirementParser {

    private MachineRequirementParser() {
    }

    public static MachineRequirement parse(JsonObject requirementJson, ResourceLocation recipeId) {
        // This context text goes into error messages; both unknownType and type.read receive it.
        String where = "a requirement of " + recipeId;
        String kindName = string(requirementJson, "type", where);
        IOType ioType = IOType.byName(string(requirementJson, "io-type", where));
        // byName returns null for an unregistered type, which is turned into the listing error
        // below.
        RequirementType type = RequirementTypes.byName(kindName);
        if (type == null) {
            throw unknownType(kindName, where);
        }
        MachineRequirement requirement = type.read(requirementJson, ioType, where);
        // The shared fields are applied after the kind-specific read, so no kind has to handle
        // them itself.
        requirement.setSelectorTag(readSelectorTag(requirementJson, recipeId));
        readParallelizeUnaffected(requirementJson, requirement, recipeId);
        return requirement;
    }

    private static void readParallelizeUnaffected(JsonObject requirementJson, MachineRequirement requirement,
                                                   ResourceLocation recipeId) {
        // When the key is absent, the requirement keeps its default flag.
        if (!requirementJson.has("parallelize-unaffected")) {
            return;
        }
        JsonElement element = requirementJson.get("parallelize-unaffected");
        // Only a JSON boolean is accepted; a string such as "true" or a number is rejected.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new JsonParseException("'parallelize-unaffected' of a requirement in " + recipeId
                    + " must be true or false");
        }
        // Only true is applied; false leaves the requirement untouched.
        if (element.getAsBoolean()) {
            requirement.setParallelizeUnaffected(true);
        }
    }

    private static JsonParseException unknownType(String kindName, Object where) {
        return new JsonParseException("Unknown requirement type '" + kindName + "' in " + where
                + "'. M2 implements item, fluid and energy; M6d-b adds interface_number_input; "
                + "0.26.0 adds ingredient_array_input; 0.65.0 adds catalyst. The original's "
                + "gas, gas_pertick and fluid_pertick kinds are not ported because they need a "
                + "gas API; its item_durability kind is not a requirement type at all and is "
                + "not a gap (D18). The original registered catalyst but its JSON reader returned "
                + "null, so only CraftTweaker could create one; this port accepts it from JSON. Registered "
                + "right now: " + RequirementTypes.ids()
                + ". A compat module adds its own kinds here when it is installed.");
    }

    /**
     * Reads the optional {@code selector-tag} string of a requirement; missing
     * or empty gives {@code null}.
     */
    public static @Nullable String readSelectorTag(JsonObject requirement, ResourceLocation id) {
        if (!requirement.has("selector-tag")) {
            return null;
        }
        JsonElement element = requirement.get("selector-tag");
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(
                    "'selector-tag' of a requirement in " + id + " must be a string, but it is "
                            + element + ". Write the name a part of the machine's structure declares, "
                            + "for example \"selector-tag\": \"input\".");
        }
        String tag = element.getAsString();
        // An empty string maps to null, the same as a missing key; write/read use the same
        // convention on the wire.
        return tag.isEmpty() ? null : tag;
    }

    public static String string(JsonObject json, String key, Object where) {
        if (!json.has(key)) {
            throw new JsonParseException("Missing '" + key + "' in " + where);
        }
        // Any primitive is accepted as text, so a number becomes its decimal string.
        return json.get(key).getAsString();
    }

    public static float chance(JsonObject json) {
        // An absent chance means 1.0, matching the builder, which omits chance at 1.0.
        return json.has("chance") ? json.get("chance").getAsFloat() : 1.0F;
    }

    public static void write(FriendlyByteBuf buf, MachineRequirement requirement) {
        // Namespaced type id first, so read() can look the kind up by name.
        buf.m_130070_(requirement.type().id().toString());
        requirement.type().write(buf, requirement);
        // Trailing fields shared by every requirement kind: the selector tag
        // (empty for none) and the parallelize-unaffected flag.
        buf.m_130070_(requirement.selectorTag() == null ? "" : requirement.selectorTag());
        buf.writeBoolean(requirement.isParallelizeUnaffected());
    }

    public static MachineRequirement read(FriendlyByteBuf buf) {
        String kindName = buf.m_130277_();
        RequirementType type = RequirementTypes.byName(kindName);
        if (type == null) {
            // The sender knew this kind but this side has not registered it.
            throw new IllegalStateException("Unknown requirement kind '" + kindName + "' on the wire. "
                    + "The server sent a requirement this side has not registered — the two sides are "
                    + "running different sets of compat modules. Registered here: " + RequirementTypes.ids() + ".");
        }
        // read() expects this string to be an IOType constant name; valueOf throws
        // IllegalArgumentException for anything else.
        IOType ioType = IOType.valueOf(buf.m_130277_());
        MachineRequirement requirement = type.readBody(buf, ioType);
        String selectorTag = buf.m_130277_();
        requirement.setSelectorTag(selectorTag.isEmpty() ? null : selectorTag);
        requirement.setParallelizeUnaffected(buf.readBoolean());
        return requirement;
    }

    /**
     * Round-trips one requirement through {@link #write}/{@link #read} to
     * produce an independent copy.
     */
    public static MachineRequirement copy(MachineRequirement requirement) {
        // Each copy gets a fresh buffer, released in finally so that a failing read does not leak
        // it. The copy carries only what write sends.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            write(buf, requirement);
            return read(buf);
        } finally {
            buf.release();
        }
    }
}
