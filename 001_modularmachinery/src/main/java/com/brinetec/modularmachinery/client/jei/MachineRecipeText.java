/*
 * The texts of the machine recipe category: a requirement's script tooltip (the "script-tooltip"
 * option a recipe file or a KubeJS script set on it), chances, recipe time and energy lines. The
 * script tooltip may be one string (a line per '\n') or an array of strings, one line each; blank
 * lines are dropped.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.config.DisplayNumbers;
import com.brinetec.modularmachinery.config.EnergyDisplay;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.recipe.EnergyRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.google.gson.JsonElement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.ITooltipBuilder;

import net.minecraft.network.chat.Component;

final class MachineRecipeText {
    static final String SCRIPT_TOOLTIP = "script-tooltip";

    private MachineRecipeText() {
    }

    /** The requirement's script tooltip lines; empty when it has none. */
    static List<Component> scriptTooltip(MachineRequirement requirement) {
        JsonElement value = requirement.scriptOptions().get(SCRIPT_TOOLTIP);
        List<Component> lines = new ArrayList<>();
        if (value == null || value.isJsonNull()) return lines;
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                addLines(lines, element.isJsonPrimitive() ? element.getAsString() : element.toString());
            }
        } else {
            addLines(lines, value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return lines;
    }

    private static void addLines(List<Component> lines, String text) {
        for (String line : text.split("\n")) {
            if (!line.isBlank()) lines.add(Component.m_237113_(line));
        }
    }

    static void addScriptTooltip(ITooltipBuilder tooltip, MachineRequirement requirement) {
        tooltip.addAll(scriptTooltip(requirement));
    }

    /** A chance as a percentage with at most two decimals, e.g. 0.125 gives "12.5%". */
    static String percent(double chance) {
        BigDecimal value = BigDecimal.valueOf(chance * 100.0).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return value.toPlainString() + "%";
    }

    /** A resource amount: whole values without a decimal point, e.g. 250.0 gives "250". */
    static String amount(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** The chance line of a slot tooltip, or null at a chance of 1 or more. */
    static Component chanceLine(MachineRequirement requirement, float chance) {
        if (chance >= 1.0F) return null;
        String key = requirement.ioType() == IOType.INPUT
                ? "jei.modular_machinery_reborn.chance.consume"
                : "jei.modular_machinery_reborn.chance.produce";
        return Component.m_237110_(key, percent(Math.max(0.0F, chance)));
    }

    /** "Time: N ticks (S s)". */
    static Component recipeTime(int ticks) {
        String seconds = BigDecimal.valueOf(ticks).divide(BigDecimal.valueOf(20), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
        return Component.m_237110_("jei.modular_machinery_reborn.recipe_time", ticks, seconds);
    }

    /** Energy per tick and over the whole recipe, in the configured display unit. */
    static Component energy(EnergyRequirement requirement, int recipeTime) {
        EnergyDisplay unit = ModConfig.energyDisplay();
        long perTick = requirement.energyPerTick();
        long total = multiplySaturated(perTick, Math.max(1, recipeTime));
        String key = requirement.ioType() == IOType.INPUT
                ? "jei.modular_machinery_reborn.energy.input"
                : "jei.modular_machinery_reborn.energy.output";
        return Component.m_237110_(key,
                DisplayNumbers.grouped(unit.display(perTick)) + " " + unit.label(),
                DisplayNumbers.grouped(unit.display(total)) + " " + unit.label());
    }

    /** A requirement the category has no widget for, as "In: ..." or "Out: ...". */
    static Component described(MachineRequirement requirement) {
        String key = requirement.ioType() == IOType.INPUT
                ? "jei.modular_machinery_reborn.requirement.input"
                : "jei.modular_machinery_reborn.requirement.output";
        return Component.m_237110_(key, requirement.describe());
    }

    static long multiplySaturated(long a, long b) {
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        if ((high == 0 && low >= 0) || (high == -1 && low < 0)) return low;
        return (a < 0) == (b < 0) ? Long.MAX_VALUE : Long.MIN_VALUE;
    }
}
