/*
 * What a machine controller is doing, as shown in its GUI, in Jade and by /mm-diagnose. The reason
 * behind a failure (which requirement is missing, what a script or listener said) is carried next
 * to the status by the controller's failure key and cause text; the status only says which state
 * the machine is in. Ordinals are saved in the controller's NBT, so new constants go at the end.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Locale;

public enum ControllerStatus {
    /** Formed, with nothing to run right now. */
    IDLE,
    /** Formed and running a recipe. */
    CRAFTING,
    /** Formed, but the machine has no recipe it could run (none defined, or the locked one is gone). */
    NO_RECIPE,
    /** Formed, but a recipe cannot start or continue: an input is missing, energy is short or outputs have no room. */
    MISSING_REQUIREMENTS,
    /** A listener or script stopped the running recipe from progressing this tick. */
    PAUSED,
    /** The structure around the controller does not match a machine. */
    NOT_FORMED;

    /** The translation key of this status, e.g. "gui.modular_machinery_reborn.controller.status.crafting". */
    public String translationKey() {
        return "gui.modular_machinery_reborn.controller.status." + name().toLowerCase(Locale.ROOT);
    }

    /** The status saved under this ordinal; out-of-range values read as NOT_FORMED. */
    public static ControllerStatus byOrdinal(int ordinal) {
        ControllerStatus[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NOT_FORMED;
    }
}
