package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.config.ModConfig;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;

/**
 * The root fields of a machine JSON that are not part of its structure: how it looks and what is
 * shown around it.
 */
public final class MachineRootFields {
    private MachineRootFields() {}

    /**
     * The machine's color.
     *
     * <p>Absent means {@link ModConfig#generalCasingColor()}.</p>
     */
    public static int color(JsonObject root, String where) {
        JsonElement raw = root.get("color");
        // Only a missing key falls back to the config color. An explicit JSON null is present and
        // goes to parseColor.
        if (raw == null) {
            return ModConfig.generalCasingColor();
        }
        return MachineDefinition.parseColor(root, where);
    }

    /**
     * A prefix to add before the machine's name.
     */
    @Nullable
    public static String prefix(JsonObject root, String where) {
        JsonElement raw = root.get("prefix");
        // An explicit JSON null is not absent and ends in the final throw, as does an empty
        // string.
        if (raw == null) {
            return null;
        } else if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()) {
            String value = raw.getAsString();
            if (value.isEmpty()) {
                throw new JsonParseException("Invalid/Missing 'prefix' !");
            }
            return value;
        }
        throw new JsonParseException("'prefix' must be a string, but " + raw + " was given in " + where + ".");
    }

    /**
     * Reads the optional {@code geo-model} object; see {@link GeoModelSpec}.
     */
    @Nullable
    public static GeoModelSpec geoModel(JsonObject root, String where) {
        return GeoModelSpec.parse(root, where);
    }

    /**
     * If the components which are part of the machine should be hidden when the machine
     * is formed.
     */
    public static boolean hideComponentsWhenFormed(JsonObject root, String where) {
        JsonElement raw = root.get("hide-components-when-formed");
        // An explicit JSON null is not a boolean and is rejected.
        if (raw == null) {
            return false;
        } else if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isBoolean()) {
            return raw.getAsBoolean();
        }
        throw new JsonParseException("'hide-components-when-formed' has to be either 'true' or 'false'!");
    }

    /**
     * The bounding box around the controller.
     */
    public static AABB controllerBoundingBox(JsonObject root, String where) {
        JsonElement raw = root.get("controller-bounding-box");
        if (raw == null) {
            return MachineDefinition.FULL_CONTROLLER_BOUNDING_BOX;
        } else if (!raw.isJsonArray()) {
            throw new JsonParseException("Invalid 'controllerBoundingBox'! Expected an array of six numbers in " + where
                    + ", but found " + raw + ".");
        }
        JsonArray array = raw.getAsJsonArray();
        // Exactly six values, passed to AABB in array order.
        if (array.size() != 6) {
            throw new JsonParseException("Invalid 'controllerBoundingBox'! Expected an array of six numbers in " + where
                    + ", but found " + array.size() + " element(s).");
        }
        double[] values = new double[6];
        for (int index = 0; index < values.length; index++) {
            try {
                // getAsDouble also accepts numeric strings. Any other element throws, and that
                // error is rethrown as a parse error naming the index.
                values[index] = array.get(index).getAsDouble();
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid 'controllerBoundingBox'! Expected an array of six numbers in " + where
                        + ", but element " + index + " is " + array.get(index) + ".", e);
            }
        }
        return new AABB(values[0], values[1], values[2], values[3],
                values[4], values[5]);
    }
}
