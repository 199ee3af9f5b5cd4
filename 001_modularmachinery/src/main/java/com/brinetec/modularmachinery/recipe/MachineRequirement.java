/*
 * One thing a machine recipe takes from or gives to the machine's hatches. A requirement without
 * perTick is moved once (inputs when the recipe starts, outputs when it finishes) through apply; a
 * perTick requirement is moved on every processing tick through tick. canSatisfy checks without
 * moving anything; reserve moves the full amount with no chance roll. Amounts are scaled by the
 * recipe modifiers and multiplied by parallelism() (1 for a parallelize-unaffected requirement).
 * The shared fields (selector tag, parallelize flag, script options) are set by
 * MachineRequirementParser after the type reader built the requirement.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.google.gson.JsonObject;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public abstract class MachineRequirement {

    /** How JEI draws the requirement's amount. */
    public enum TankKind { NONE, FLUID, GAS, MAGIC }

    private final IOType ioType;
    private final boolean perTick;
    @Nullable private String selectorTag;
    private boolean parallelizeUnaffected;
    private JsonObject scriptOptions = new JsonObject();
    private int parallelism = 1;

    protected MachineRequirement(IOType ioType, boolean perTick) {
        this.ioType = ioType;
        this.perTick = perTick;
    }

    public IOType ioType() {
        return ioType;
    }

    public boolean perTick() {
        return perTick;
    }

    public abstract RequirementType type();

    /** The modifier target this requirement is scaled under; by default its type's. */
    public RecipeModifier.Target modifierTarget() {
        return type().modifierTarget();
    }

    @Nullable
    public String selectorTag() {
        return selectorTag;
    }

    public void setSelectorTag(@Nullable String selectorTag) {
        this.selectorTag = selectorTag == null || selectorTag.isEmpty() ? null : selectorTag;
    }

    public boolean isParallelizeUnaffected() {
        return parallelizeUnaffected;
    }

    public void setParallelizeUnaffected(boolean unaffected) {
        this.parallelizeUnaffected = unaffected;
    }

    public boolean isParallelizable() {
        return !parallelizeUnaffected;
    }

    /** The number of parallel copies this requirement moves; 1 when parallelism leaves it alone. */
    public int parallelism() {
        return parallelizeUnaffected ? 1 : parallelism;
    }

    public void setParallelism(int parallelism) {
        this.parallelism = Math.max(1, parallelism);
    }

    /** The script and behaviour options copied from the requirement's JSON; never null. */
    public JsonObject scriptOptions() {
        return scriptOptions;
    }

    public void setScriptOptions(@Nullable JsonObject options) {
        this.scriptOptions = options == null ? new JsonObject() : options.deepCopy();
    }

    /** True when the script options carry the boolean flag set to true. */
    public boolean option(String key) {
        return scriptOptions.has(key) && scriptOptions.get(key).isJsonPrimitive()
                && scriptOptions.get(key).getAsJsonPrimitive().isBoolean() && scriptOptions.get(key).getAsBoolean();
    }

    /** Higher weights are checked first when a recipe looks for the reason it cannot start. */
    public int sortingWeight() {
        return 0;
    }

    /** The ports this requirement may use: all of them, or only those carrying its selector tag. */
    public HatchCollection visiblePorts(HatchCollection ports) {
        return selectorTag == null ? ports : ports.withSelectorTag(selectorTag);
    }

    public boolean canSatisfy(HatchCollection ports) {
        return canSatisfy(ports, RecipeModifiers.EMPTY);
    }

    /** Whether the ports hold (or have room for) the modified amount; nothing is moved. */
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        return true;
    }

    /** Moves the full amount, with no chance roll. */
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        return true;
    }

    public boolean apply(HatchCollection ports, RandomSource random) {
        return reserve(ports, RecipeModifiers.EMPTY);
    }

    /** The once-per-run move, with the chance roll; false when it could not be made. */
    public boolean apply(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return apply(ports, random);
    }

    public boolean tick(HatchCollection ports, RandomSource random) {
        return true;
    }

    /** The per-tick move of a perTick requirement. */
    public boolean tick(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return tick(ports, random);
    }

    /**
     * The largest number of parallel copies (at most ceiling) the ports can serve, found by
     * halving with canSatisfy. A parallelize-unaffected requirement allows the whole ceiling or 0.
     */
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        if (!isParallelizable()) return canSatisfy(ports, modifiers) ? ceiling : 0;
        int saved = parallelism;
        try {
            int low = 0;
            int high = Math.max(0, ceiling);
            while (low < high) {
                int probe = low + (int) (((long) high - low + 1L) / 2L);
                parallelism = probe;
                if (canSatisfy(ports, modifiers)) low = probe; else high = probe - 1;
            }
            return low;
        } finally {
            parallelism = saved;
        }
    }

    /** A translation key saying why this requirement stops the recipe from starting. */
    @Nullable
    public String startFailure(HatchCollection ports) {
        return "craftcheck.failure." + type().id().m_135815_() + "." + ioType.name().toLowerCase(Locale.ROOT);
    }

    public TankKind tankKind() {
        return TankKind.NONE;
    }

    public ResourceLocation tankTexture() {
        return new ResourceLocation("modular_machinery_reborn", "block/tank_" + tankKind().name().toLowerCase(Locale.ROOT));
    }

    public int tankTint() {
        return 0xFFFFFFFF;
    }

    public String describe() {
        return type().id() + " " + ioType.name().toLowerCase(Locale.ROOT) + (perTick ? "/t" : "");
    }

    /** Rolls a chance: at 1 or more no number is drawn and the roll succeeds. */
    protected static boolean roll(RandomSource random, double chance) {
        return chance >= 1.0 || random.m_188501_() < chance;
    }

    /** A modified chance clamped to 0..1. */
    protected float modifiedChance(float chance, RecipeModifiers modifiers) {
        return (float) Math.max(0.0, Math.min(1.0, modifiers.apply(this, chance, true)));
    }

    /** A modified count, rounded and at least 0, times parallelism(); saturates at Long.MAX_VALUE. */
    protected long scaled(double base, RecipeModifiers modifiers) {
        double modified = modifiers.apply(this, base, false);
        if (!Double.isFinite(modified) || modified <= 0) return 0L;
        double total = Math.floor(modified + 0.5) * parallelism();
        return total >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) total;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + describe() + "]";
    }
}
