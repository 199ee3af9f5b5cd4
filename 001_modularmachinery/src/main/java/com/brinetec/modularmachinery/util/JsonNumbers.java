/*
 * Converts Gson elements into int, long, double, float and boolean values, throwing
 * JsonParseException labelled with the caller's where value whenever the element has the wrong
 * JSON type or its value cannot be represented. Every numeric path goes through decimal, which
 * reads the element's text as a BigDecimal so checks run on the exact written value before
 * narrowing.
 */
package com.brinetec.modularmachinery.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.math.BigDecimal;

/** Strict JSON helpers: reject mistyped, inexact, non-finite or out-of-range values. */
public final class JsonNumbers {
    private JsonNumbers() {}

    public static int integer(JsonElement element, int min, int max, Object where) {
        // The cast cannot lose data because integral has already bounded the value to min..max.
        return (int) integral(element, min, max, where);
    }

    public static long integral(JsonElement element, long min, long max, Object where) {
        try {
            BigDecimal number = decimal(element, false, where);
            // Comparing the exact BigDecimal first means 1e30 is rejected instead of wrapping;
            // longValueExact then rejects fractions such as 2.5.
            if (number.compareTo(BigDecimal.valueOf(min)) < 0
                    || number.compareTo(BigDecimal.valueOf(max)) > 0) {
                throw new ArithmeticException("out of range");
            }
            return number.longValueExact();
        } catch (ArithmeticException | NumberFormatException error) {
            throw new JsonParseException(where + " must be an exact integer in " + min + ".."
                    + max, error);
        }
    }

    private static BigDecimal decimal(JsonElement value, boolean string, Object where) {
        if (value == null || !value.isJsonPrimitive() || !(value.getAsJsonPrimitive().isNumber()
                || string && value.getAsJsonPrimitive().isString())) {
            throw new JsonParseException(where + " must be a JSON number");
        }
        // When strings are allowed, text such as "abc" throws NumberFormatException, which the
        // public callers wrap.
        return new BigDecimal(value.getAsString());
    }

    public static double finite(JsonElement value, Object where) {
        return finite(value, false, where);
    }

    public static double finite(JsonElement value, boolean allowString, Object where) {
        try {
            // doubleValue turns a value like 1e400 into infinity, which the finite check then
            // rejects.
            double number = decimal(value, allowString, where).doubleValue();
            if (!Double.isFinite(number)) {
                throw new ArithmeticException("non-finite");
            }
            return number;
        } catch (ArithmeticException | NumberFormatException error) {
            throw new JsonParseException(where + " must be a finite number", error);
        }
    }

    public static float finiteFloat(JsonElement value, Object where) {
        // A finite double above the float range casts to infinity, hence this second check.
        float number = (float) finite(value, where);
        if (!Float.isFinite(number)) {
            throw new JsonParseException(where + " must fit a finite float");
        }
        return number;
    }

    public static boolean bool(JsonElement value, Object where) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new JsonParseException(where + " must be true or false");
        }
        return value.getAsBoolean();
    }
}
