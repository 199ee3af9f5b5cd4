/*
 * The kinds of machine hatch: what a hatch holds (its family) and which way it faces (input or
 * output). The machine reads a hatch's ports through its kind. The tier ladder, size property and
 * item names of each kind belong with the hatch blocks (HatchTier) and are added there.
 */
package com.brinetec.modularmachinery.block;

public enum HatchKind {
    ITEM_INPUT(Family.ITEM, true),
    ITEM_OUTPUT(Family.ITEM, false),
    FLUID_INPUT(Family.FLUID, true),
    FLUID_OUTPUT(Family.FLUID, false),
    ENERGY_INPUT(Family.ENERGY, true),
    ENERGY_OUTPUT(Family.ENERGY, false),
    ME_ITEM_INPUT(Family.ITEM, true),
    ME_ITEM_OUTPUT(Family.ITEM, false),
    WIRELESS_ENERGY_INPUT(Family.ENERGY, true),
    WIRELESS_ENERGY_OUTPUT(Family.ENERGY, false);

    public enum Family { ITEM, FLUID, ENERGY }

    private final Family family;
    private final boolean input;

    HatchKind(Family family, boolean input) {
        this.family = family;
        this.input = input;
    }

    public Family family() {
        return family;
    }

    public boolean isInput() {
        return input;
    }

    /** Only input hatches can be bound to an input group. */
    public boolean canGroupInput() {
        return input;
    }

    public boolean isMeBus() {
        return this == ME_ITEM_INPUT || this == ME_ITEM_OUTPUT;
    }

    public boolean isWirelessEnergy() {
        return this == WIRELESS_ENERGY_INPUT || this == WIRELESS_ENERGY_OUTPUT;
    }
}
