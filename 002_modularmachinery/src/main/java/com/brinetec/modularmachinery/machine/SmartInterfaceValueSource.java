package com.brinetec.modularmachinery.machine;

/**
 * Supplies smart interface values by type.
 */
@FunctionalInterface
public interface SmartInterfaceValueSource {
    /**
     * A source with no values.
     */
    SmartInterfaceValueSource NONE = type -> null;

    /**
     * The value for {@code type}, or null when there is none.
     */
    Float valueOf(String type);
}
