/*
 * Turns one JSON requirement object into a MachineRequirement. It then proves the requirement can
 * be sent to clients, by checking text lengths and encoding it into a throwaway buffer, so bad
 * data fails at recipe load rather than at sync time. A RequirementTypes lookup by name picks the
 * reader, both for JSON and for the byte stream. write and read must place the shared fields
 * (selector tag, parallelize flag, options JSON) in the same order. copy reuses that codec for
 * every kind that has no definition copy of its own.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.brinetec.modularmachinery.util.JsonNumbers;

import io.netty.buffer.Unpooled;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MachineRequirementParser {

    private MachineRequirementParser() {}

    /**
     * Reads one requirement object. An unknown {@code type} throws at once,
     * naming the type, the recipe and the kinds that are registered.
     */
    public static MachineRequirement parse(JsonObject json, ResourceLocation recipeId) {
        // Every error below names this label once, so a message reads like "a requirement of
        // <recipe id>: ..." or "... in a requirement of <recipe id>".
        String where = "a requirement of " + recipeId;
        String typeName = string(json, "type", where);
        IOType ioType = IOType.byName(string(json, "io-type", where));

        // Both keys are read before the lookup, so a missing type or io-type is reported as
        // missing before any unknown-type error.
        RequirementType type = RequirementTypes.byName(typeName);
        if (type == null) {
            // Thrown outside the try below, so its message does not get the location prefix a
            // second time.
            throw unknownType(typeName, where);
        }

        MachineRequirement requirement;
        // Errors from the type reader and from the optional-key checks are rethrown with the
        // location in front unless they name it already, keeping the original as the cause.
        try {
            requirement = type.read(json, ioType, where);
            requirement.setSelectorTag(readSelectorTag(json, recipeId));
            readParallelizeUnaffected(json, requirement, recipeId);
            // Only the listed keys are copied, with their JSON values unchanged; every other key
            // is dropped, and a requirement with none of them gets an empty object. The object
            // later travels as its toString text and is parsed back on read.
            JsonObject options = new JsonObject();
            for (String key : List.of(
                    "script-checker", "script-modifiers", "consume-durability",
                    "fuel-time", "ignore-output-check", "trigger-time",
                    "trigger-repeatable", "script-tooltip")) {
                if (json.has(key)) options.add(key, json.get(key));
            }
            requirement.setScriptOptions(options);
        } catch (JsonParseException e) {
            String message = String.valueOf(e.getMessage());
            throw new JsonParseException(message.contains(where) ? message : where + ": " + message, e);
        }
        // Runs after the try, so its errors, which already name the location, are not wrapped
        // again.
        validateWire(requirement, where);
        return requirement;
    }

    /** Rejects text longer than the wire format's string limit. */
    public static void validateText(String value, String field, Object where) {
        // Null passes. The length counts Java chars, so a 32768-char string throws and a
        // 32767-char string is accepted.
        if (value != null && value.length() > 32767) {
            throw new JsonParseException(where + " '" + field + "' exceeds the 32767-character wire limit");
        }
    }

    /**
     * Checks each known text field by name first, so the message names the field. It then encodes
     * the whole requirement into a probe buffer, so any other encoding failure, including
     * type-specific text, surfaces as a JsonParseException at load.
     */
    public static void validateWire(MachineRequirement requirement, Object where) {
        validateText(requirement.selectorTag(), "selector-tag", where);
        validateText(requirement.scriptOptions().toString(), "options", where);
        // For item requirements the NBT source is checked only on input definitions.
        if (requirement instanceof ItemRequirement item
                && item.ioType() == IOType.INPUT && item.nbt() != null) {
            validateText(item.nbt().source(), "nbt", where);
        }
        if (requirement instanceof IngredientArrayRequirement array && array.nbt() != null) {
            validateText(array.nbt().source(), "nbt", where);
        }
        if (requirement instanceof CatalystRequirement catalyst) {
            if (catalyst.nbt() != null)
                validateText(catalyst.nbt().source(), "nbt", where);
            for (int i = 0; i < catalyst.tooltips().size(); i++)
                validateText(catalyst.tooltips().get(i), "tooltip[" + i + "]", where);
        }
        // The probe is released in finally, whether encoding succeeds or throws.
        FriendlyByteBuf probe = new FriendlyByteBuf(Unpooled.buffer());
        try {
            MachineRequirementParser.write(probe, requirement);
        } catch (RuntimeException e) {
            throw new JsonParseException(where + " 'type-specific wire text' cannot be encoded: "
                    + e.getMessage(), e);
        } finally {
            probe.release();
        }
    }

    private static void readParallelizeUnaffected(JsonObject json,
                                                  MachineRequirement requirement,
                                                  ResourceLocation recipeId) {
        // An absent key keeps the requirement's default. Only true is applied, so false never
        // calls the setter.
        if (!json.has("parallelize-unaffected")) return;
        JsonElement element = json.get("parallelize-unaffected");
        // Only a JSON boolean is accepted; a string such as "true" or a number is rejected.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new JsonParseException("'parallelize-unaffected' of a requirement in "
                    + recipeId + " must be true or false");
        }
        if (element.getAsBoolean()) requirement.setParallelizeUnaffected(true);
    }

    private static JsonParseException unknownType(String type, Object where) {
        return new JsonParseException("Unknown requirement type '" + type + "' in " + where
                + "'. M2 implements item, fluid and energy; M6d-b adds interface_number_input; "
                + "0.26.0 adds ingredient_array_input; 0.65.0 adds catalyst. The original's gas, "
                + "gas_pertick and fluid_pertick kinds are not ported because they need a gas API; "
                + "its item_durability kind is not a requirement type at all and is not a gap (D18). "
                + "The original registered catalyst but its JSON reader returned null, so only "
                + "CraftTweaker could create one; this port accepts it from JSON. Registered right "
                + "now: " + RequirementTypes.ids() + ". A compat module adds its own kinds here "
                + "when it is installed.");
    }

    /**
     * Reads the optional selector tag, a string naming a machine structure
     * tag; null when the key is absent or empty. Malformed types fail loudly
     * here, at JSON load.
     */
    @Nullable
    public static String readSelectorTag(JsonObject requirement, ResourceLocation id) {
        if (!requirement.has("selector-tag")) {
            return null;
        }
        JsonElement element = requirement.get("selector-tag");
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("'selector-tag' of a requirement in " + id
                    + " must be a string, but it is " + element
                    + ". Write the name a part of the machine's structure declares, for example"
                    + " \"selector-tag\": \"input\".");
        }
        String tag = element.getAsString();
        // An empty tag counts as none. write sends null as "" and read turns "" back into null, so
        // JSON and the wire agree.
        return tag.isEmpty() ? null : tag;
    }

    public static String string(JsonObject json, String key, Object where) {
        if (!json.has(key)) throw new JsonParseException("Missing '" + key + "' in " + where);
        // Presence is the only check; the value goes through Gson's getAsString, so a number 5
        // becomes "5".
        return json.get(key).getAsString();
    }

    public static float chance(JsonObject json) {
        // An absent chance means 1.0f; a present value goes through JsonNumbers.finiteFloat.
        return json.has("chance") ? JsonNumbers.finiteFloat(json.get("chance"), "requirement chance") : 1.0f;
    }

    /** Wire codec. Reading rejects kinds this side has not registered rather than desync the stream. */
    public static void write(FriendlyByteBuf buf, MachineRequirement requirement) {
        // read follows this field order: kind id, type body, selector tag, parallelize flag,
        // options text.
        buf.m_130070_(requirement.type().id().toString());
        requirement.type().write(buf, requirement);
        // The tag slot is always written, so a null tag is sent as an empty string.
        buf.m_130070_(requirement.selectorTag() == null ? "" : requirement.selectorTag());
        buf.writeBoolean(requirement.isParallelizeUnaffected());
        buf.m_130070_(requirement.scriptOptions().toString());
    }

    public static MachineRequirement read(FriendlyByteBuf buf) {
        String kind = buf.m_130277_();
        RequirementType type = RequirementTypes.byName(kind);
        // The body layout depends on the kind, so an unregistered kind cannot be skipped. Stopping
        // here keeps the rest of the buffer from being read as the wrong fields.
        if (type == null) {
            throw new IllegalStateException("Unknown requirement kind '" + kind
                    + "' on the wire. The server sent a requirement this side has not registered \u2014 "
                    + "the two sides are running different sets of compat modules."
                    + " Registered here: " + RequirementTypes.ids() + ".");
        }
        // read expects an IOType constant name next; Enum.valueOf throws IllegalArgumentException
        // for any other text.
        IOType io = IOType.valueOf(buf.m_130277_());
        MachineRequirement requirement = type.readBody(buf, io);
        String tag = buf.m_130277_();
        requirement.setSelectorTag(tag.isEmpty() ? null : tag);
        requirement.setParallelizeUnaffected(buf.readBoolean());
        // Options arrive as the JsonObject text that write produced, and they must parse back to
        // an object or getAsJsonObject throws.
        requirement.setScriptOptions(JsonParser.parseString(buf.m_130277_()).getAsJsonObject());
        return requirement;
    }

    /**
     * Value copy. Item and interface-number definitions use their own copy;
     * every other kind round-trips through the wire codec.
     */
    public static MachineRequirement copy(MachineRequirement requirement) {
        // These two kinds are rebuilt from their definition copy, then take the selector tag,
        // parallelize flag and options from the source.
        if (requirement instanceof ItemRequirement item) {
            ItemRequirement copy = item.definitionCopy();
            copy.setSelectorTag(item.selectorTag());
            copy.setParallelizeUnaffected(item.isParallelizeUnaffected());
            copy.setScriptOptions(item.scriptOptions());
            return copy;
        }
        if (requirement instanceof InterfaceNumberInputRequirement input) {
            InterfaceNumberInputRequirement copy = input.definitionCopy();
            copy.setSelectorTag(input.selectorTag());
            copy.setParallelizeUnaffected(input.isParallelizeUnaffected());
            copy.setScriptOptions(input.scriptOptions());
            return copy;
        }
        // Every other kind is copied by a write and read round trip, so it must be registered on
        // this side and encodable. The buffer is freed even when either step throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            write(buf, requirement);
            return read(buf);
        } finally {
            buf.release();
        }
    }
}
