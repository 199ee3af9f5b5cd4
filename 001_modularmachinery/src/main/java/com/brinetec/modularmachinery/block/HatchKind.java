/*
 * The kinds of machine hatch: what a hatch holds (its family) and which way it faces (input or
 * output). The machine reads a hatch's ports through its kind. Each kind also names its block and
 * its tier items, lists the tiers it is offered in (its ladder) and owns the "size" block-state
 * property over exactly those tiers. The AUTO kinds are the auto-I/O variants: they pull from
 * (input) or push to (output) the blocks next to them on HatchAutoIo's adaptive schedule.
 */
package com.brinetec.modularmachinery.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.EnumProperty;

public enum HatchKind {
    ITEM_INPUT(Family.ITEM, true, "item_input_hatch"),
    ITEM_OUTPUT(Family.ITEM, false, "item_output_hatch"),
    FLUID_INPUT(Family.FLUID, true, "fluid_input_hatch"),
    FLUID_OUTPUT(Family.FLUID, false, "fluid_output_hatch"),
    ENERGY_INPUT(Family.ENERGY, true, "energy_input_hatch"),
    ENERGY_OUTPUT(Family.ENERGY, false, "energy_output_hatch"),
    ME_ITEM_INPUT(Family.ITEM, true, "me_item_input_bus"),
    ME_ITEM_OUTPUT(Family.ITEM, false, "me_item_output_bus"),
    WIRELESS_ENERGY_INPUT(Family.ENERGY, true, "wireless_energy_input_hatch"),
    WIRELESS_ENERGY_OUTPUT(Family.ENERGY, false, "wireless_energy_output_hatch"),
    AUTO_ITEM_INPUT(Family.ITEM, true, "auto_item_input_hatch"),
    AUTO_ITEM_OUTPUT(Family.ITEM, false, "auto_item_output_hatch"),
    AUTO_ENERGY_OUTPUT(Family.ENERGY, false, "auto_energy_output_hatch");

    public enum Family { ITEM, FLUID, ENERGY }

    private static final String NAMESPACE = "modular_machinery_reborn";

    private final Family family;
    private final boolean input;
    private final String blockName;
    /** Built on first use, then the same instance for every block and item of this kind. */
    private volatile EnumProperty<HatchTier> sizeProperty;

    HatchKind(Family family, boolean input, String blockName) {
        this.family = family;
        this.input = input;
        this.blockName = blockName;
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

    /** Whether the hatch moves items or energy to or from its neighbours by itself. */
    public boolean isAutoIo() {
        return this == AUTO_ITEM_INPUT || this == AUTO_ITEM_OUTPUT || this == AUTO_ENERGY_OUTPUT;
    }

    /** The tiers this kind is offered in, smallest first; never empty. */
    public List<HatchTier> ladder() {
        if (this == ME_ITEM_INPUT) return List.of(HatchTier.ME_INPUT);
        if (this == ME_ITEM_OUTPUT) return List.of(HatchTier.ME_OUTPUT);
        return switch (family) {
            case ITEM -> HatchTier.ITEM_LADDER;
            case FLUID -> HatchTier.FLUID_LADDER;
            case ENERGY -> HatchTier.ENERGY_LADDER;
        };
    }

    /** The "size" state property of this kind's block, over exactly the ladder's tiers. */
    public EnumProperty<HatchTier> sizeProperty() {
        EnumProperty<HatchTier> property = sizeProperty;
        if (property == null) {
            synchronized (this) {
                property = sizeProperty;
                if (property == null) {
                    property = EnumProperty.m_61590_("size", HatchTier.class, ladder());
                    sizeProperty = property;
                }
            }
        }
        return property;
    }

    /** Registry path of this kind's block, e.g. fluid_input_hatch. */
    public String blockName() {
        return blockName;
    }

    /** Registry path of the item for one tier: the block name, plus the tier when the ladder has several. */
    public String itemName(HatchTier tier) {
        return ladder().size() == 1 ? blockName : blockName + "_" + tier.m_7912_();
    }

    /** Translation key of the item (and display name) of one tier. */
    public String itemTranslationKey(HatchTier tier) {
        return "block." + NAMESPACE + "." + itemName(tier);
    }
}
