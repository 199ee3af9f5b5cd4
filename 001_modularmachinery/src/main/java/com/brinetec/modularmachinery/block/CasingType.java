/*
 * The looks a machine casing block comes in: the value of BlockCasing's CASING state property.
 * All of them are the same block and behave alike; each has its own item (casing_<name>).
 */
package com.brinetec.modularmachinery.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum CasingType implements StringRepresentable {
    PLAIN,
    REINFORCED,
    VENT,
    GEARBOX,
    CIRCUITRY,
    FIREBOX;

    /** Registry path of this casing's item. */
    public String itemName() {
        return "casing_" + m_7912_();
    }

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
