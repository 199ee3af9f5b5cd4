/*
 * The direction of a requirement or a modifier: taken from the machine's input hatches or put into
 * its output hatches.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonParseException;

import java.util.Locale;

public enum IOType {
    INPUT,
    OUTPUT;

    /** Reads "input" / "output" in any case; anything else fails with the accepted names. */
    public static IOType byName(String name) {
        String key = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        for (IOType type : values()) {
            if (type.name().equals(key)) return type;
        }
        throw new JsonParseException("Unknown io-type '" + name + "'; use \"input\" or \"output\"");
    }
}
