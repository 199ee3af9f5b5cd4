/*
 * Reads an interface_number_input requirement: "interface" names the smart interface type, and
 * either "value" (an exact value) or "min" and/or "max" bound it. It is always an input.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.util.JsonNumbers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Checks the io-type first, then reads the interface name and the bounds through helpers that take
 * where, so each error can name the requirement. The final checks for an empty name or inverted
 * bounds are left to the requirement's constructor.
 */
public final class InterfaceNumberInputParser {
    private InterfaceNumberInputParser() {
    }

    public static InterfaceNumberInputRequirement parse(JsonObject json, IOType ioType, Object where) {
        if (ioType != IOType.INPUT) {
            throw new JsonParseException("An interface_number_input in " + where + " must have \"io-type\": \"input\"");
        }
        String type = MachineRequirementParser.string(json, "interface", where);
        float min;
        float max;
        if (json.has("value")) {
            // Mixing value with either bound is an error, so neither form silently wins over the
            // other.
            if (json.has("min") || json.has("max")) {
                throw new JsonParseException("An interface_number_input in " + where + " takes either 'value' or 'min'/'max', not both");
            }
            min = max = JsonNumbers.finiteFloat(json.get("value"), where + " value");
        } else {
            if (!json.has("min") && !json.has("max")) {
                throw new JsonParseException("An interface_number_input in " + where + " needs 'value', or 'min' and/or 'max'");
            }
            // An absent bound takes the widest finite float, so a lone "max": 5 accepts every
            // value up to 5; min above max is rejected later by the constructor.
            min = json.has("min") ? JsonNumbers.finiteFloat(json.get("min"), where + " min") : -Float.MAX_VALUE;
            max = json.has("max") ? JsonNumbers.finiteFloat(json.get("max"), where + " max") : Float.MAX_VALUE;
        }
        return new InterfaceNumberInputRequirement(type, min, max, where);
    }
}
