/* Stand-in for Mekanism's ChemicalType: the four chemical kinds, by serialized name. */
package mekanism.api.chemical;

import net.minecraft.util.StringRepresentable;

public enum ChemicalType implements StringRepresentable {
    GAS("gas"),
    INFUSION("infuse_type"),
    PIGMENT("pigment"),
    SLURRY("slurry");

    private final String name;

    ChemicalType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    public static ChemicalType fromString(String name) {
        for (ChemicalType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
