/*
 * A condition on a smart interface: the machine's value for the named interface type must lie in
 * [minValue, maxValue]. It is checked when the recipe starts and on every processing tick, so the
 * recipe pauses while the value is out of range; nothing is consumed.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.google.gson.JsonParseException;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

public final class InterfaceNumberInputRequirement extends MachineRequirement {
    public static final String FAILURE = "craftcheck.failure.interface_number.input";

    private final String interfaceType;
    private final float minValue;
    private final float maxValue;

    /** where names the requirement in the error thrown for an empty type or inverted bounds; may be null. */
    public InterfaceNumberInputRequirement(String interfaceType, float minValue, float maxValue, @Nullable Object where) {
        super(IOType.INPUT, true);
        if (interfaceType == null || interfaceType.isEmpty()) {
            throw new JsonParseException("An interface_number_input" + (where == null ? "" : " in " + where) + " needs an 'interface' name");
        }
        if (Float.isNaN(minValue) || Float.isNaN(maxValue) || minValue > maxValue) {
            throw new JsonParseException("An interface_number_input" + (where == null ? "" : " in " + where)
                    + " needs min <= max, got " + minValue + ".." + maxValue);
        }
        this.interfaceType = interfaceType;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public InterfaceNumberInputRequirement definitionCopy() {
        return new InterfaceNumberInputRequirement(interfaceType, minValue, maxValue, null);
    }

    public String interfaceType() {
        return interfaceType;
    }

    public float minValue() {
        return minValue;
    }

    public float maxValue() {
        return maxValue;
    }

    @Override
    public RequirementType type() {
        return RequirementTypes.INTERFACE_NUMBER_INPUT;
    }

    @Override
    public boolean canSatisfy(HatchCollection ports) {
        Float value = ports.smartInterfaces().valueOf(interfaceType);
        return value != null && value >= minValue && value <= maxValue;
    }

    @Override
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        return canSatisfy(ports);
    }

    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        return canSatisfy(ports);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        return canSatisfy(ports);
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random) {
        return canSatisfy(ports);
    }

    @Override
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        return canSatisfy(ports) ? ceiling : 0;
    }

    @Override
    public String startFailure(HatchCollection ports) {
        return FAILURE;
    }

    @Override
    public String describe() {
        return interfaceType + (minValue == maxValue ? " = " + minValue : " in " + minValue + ".." + maxValue);
    }
}
