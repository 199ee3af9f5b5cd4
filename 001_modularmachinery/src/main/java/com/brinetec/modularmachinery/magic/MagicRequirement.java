/*
 * Drains magic from input ports or fills output ports for one magic family, and checks its amount,
 * bounds and variant once when it is built. total works out the cost of one request: it applies
 * the recipe modifiers, the duration multiplier for per-tick use, and the parallel count. transfer
 * then walks the matching ports, taking from each input down to a floor or adding to each output
 * up to a ceiling. Checks call transfer in simulate mode. reserve, apply and tick go through
 * settle, which does the real moves. parallelLimit binary-searches the largest count that a
 * simulation accepts.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;
import com.brinetec.modularmachinery.recipe.RequirementType;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class MagicRequirement extends MachineRequirement {

    public final MagicFamily family;
    /** Amount of the magic resource; integer-unit families use whole values in 0..2147483647. */
	public final double amount;
    /**
     * An input port may be drained down to minimum, and an output port may be filled up to
     * maximum. Each port's own bounds are combined with these, and the tighter of the two wins.
     */
    public final double minimum;
    public final double maximum;
    public final String variant;
    /**
     * Scales per-tick costs only. The setter turns NaN, infinite or negative values into 1, while
     * 0 is kept and makes the per-tick cost zero.
     */
    private float durationMultiplier = 1F;

    public void setDurationMultiplier(float durationMultiplier) {
        this.durationMultiplier = Float.isFinite(durationMultiplier) && durationMultiplier >= 0F ? durationMultiplier : 1F;
    }

    public MagicRequirement(IOType io, MagicFamily family, double amount,
                            String variant, double minimum, double maximum, boolean perTick) {
        super(io, perTick);
        // Rejects a non-finite or negative amount and inverted bounds. A minimum equal to the
        // maximum is allowed.
        if (!Double.isFinite(amount) || amount < 0 || !Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum)
            throw new IllegalArgumentException("Invalid magic amount or bounds");
        if (family.integerUnits() && (amount != Math.floor(amount) || amount > Integer.MAX_VALUE))
            throw new IllegalArgumentException("This magic resource uses integer units in 0..2147483647");
        if (family.integerUnits() && (minimum != Math.floor(minimum) || maximum != Math.floor(maximum) || minimum < Integer.MIN_VALUE || maximum > Integer.MAX_VALUE))
            throw new IllegalArgumentException("Integer magic bounds must fit a signed int");
        this.family = family;
        this.amount = amount;
        this.variant = variant;
        // Mana and life essence take only an empty variant, will takes one of five fixed names,
        // and aura needs a nonempty id that parses to a non-null ResourceLocation.
        if (((family == MagicFamily.MANA || family == MagicFamily.LIFEESSENCE) && !variant.isEmpty()))
            throw new IllegalArgumentException("This magic resource has no variant");
        if (family == MagicFamily.WILL && !List.of("default", "corrosive", "destructive", "vengeful", "steadfast").contains(variant))
            throw new IllegalArgumentException("Invalid will-type");
        if (family == MagicFamily.AURA && (variant.isEmpty() || ResourceLocation.m_135820_(variant) == null))
            throw new IllegalArgumentException("Invalid aura-type");
        this.minimum = minimum;
        this.maximum = maximum;
    }

    @Override public RequirementType type() { return MagicRequirements.type(family); }
    @Override public RecipeModifier.Target modifierTarget() { return RecipeModifier.Target.valueOf(family.name()); }
    @Override public TankKind tankKind() { return TankKind.MAGIC; }
    @Override public int tankTint() { return family.color; }

    /**
     * Example: amount 10 left at 10 by the modifiers, per-tick with duration multiplier 0.5, gives
     * 5, and times multiplier 3 gives 15. A negative modified value is clamped to 0 first. Integer
     * families floor any positive result but never go below 1, so 0.4 becomes 1 and 0 stays 0.
     */
    private double total(RecipeModifiers modifiers, int multiplier) {
        double value = Math.max(0D, modifiers.apply(this, amount, false));
        if (perTick()) value *= durationMultiplier;
        value *= multiplier;
        return family.integerUnits() && value > 0D ? Math.max(1D, Math.floor(value)) : value;
    }

    /**
     * Only non-integer families qualify, because their cost is never rounded and so grows in exact
     * proportion to the parallel count.
     */
    public final boolean hasCandidateDependentFractionalCost(RecipeModifiers modifiers) {
        return !family.integerUnits() && isParallelizable() && total(modifiers, 1) != 0D;
    }

    public final double parallelSearchCost(RecipeModifiers modifiers, int parallelism) {
        return total(modifiers, parallelism);
    }

    public record ParallelPort(MagicPort.Key key, MagicPort.Access access, double minimum, double maximum) {}

    /**
     * Lists each matching port once per access identity, as transfer does, with bounds narrowed to
     * the tighter of the requirement's and the port's.
     */
    public final List<ParallelPort> parallelSearchPorts(HatchCollection hatches) {
        var result = new ArrayList<ParallelPort>();
        var identities = new HashSet<Object>();
        for (var port : hatches.magicPorts()) {
            if (port.family() != family || port.input() != (ioType() == IOType.INPUT)) continue;
            var access = port.access(variant);
            if (access != null && access.valid() && portReady(access) && identities.add(access.identity()))
                result.add(new ParallelPort(new MagicPort.Key(family, access.identity(), variant), access,
                        Math.max(minimum, access.minimum()), Math.min(maximum, access.maximum())));
        }
        return result;
    }

    private boolean transfer(HatchCollection hatches, RecipeModifiers modifiers, int multiplier, boolean simulate) {
        var remaining = total(modifiers, multiplier);
        if (!Double.isFinite(remaining)) return false;
        // The tolerance absorbs drift from repeated subtraction. It is the smaller of a relative
        // 1e-12 and eight ulps, and it is 0 when remaining is 0.
        var tolerance = Math.min(remaining * 1e-12D, Math.ulp(remaining) * 8D);
        // A nonzero amount that the modifiers reduce to zero passes without any ports. An amount
        // of 0 still needs at least one exposed port.
        if (remaining == 0D && amount > 0D && skipFreePortCheck()) return true;
        var identities = new HashSet<Object>();
        boolean exposed = false;
        for (var port : hatches.magicPorts()) {
            if (port.family() != family || port.input() != (ioType() == IOType.INPUT)) continue;
            var access = port.access(variant);
            if (access == null || !access.valid() || !portReady(access)) continue;
            if (!identities.add(access.identity())) continue;
            var value = access.amount();
            if (!Double.isFinite(value)) continue;
            // Example: an input port holding 50, with floors of 10 and 0, gives room 40. Integer
            // stores are then capped at Integer.MAX_VALUE per port.
            var room = ioType() == IOType.INPUT
                    ? value - Math.max(minimum, access.minimum())
                    : Math.min(maximum, access.maximum()) - value;
            if (family.integerUnits()) room = Math.min(room, Integer.MAX_VALUE);
            // A port whose room is exactly 0 still counts as exposed, which lets a zero-cost
            // request pass.
            if (room < 0D) continue;
            exposed = true;
            var moved = Math.min(remaining, room);
            // In simulate mode only the count is reduced. Otherwise the real move must report the
            // same magnitude under MagicPort.same, and any short move ends the whole transfer with
            // false.
            if (simulate || moved <= 0D || MagicPort.same(Math.abs(access.move(
                    ioType() == IOType.INPUT ? -moved : moved, false)), moved)) {
                remaining -= moved;
                if (remaining <= tolerance) return true;
            } else return false;
        }
        // Fails when no port matched, or when the matched ports together lacked room.
        return exposed && remaining <= tolerance;
    }

    /**
     * Subclasses can override this to skip a port; the base class accepts every valid access.
     */
    protected boolean portReady(MagicPort.Access access) { return true; }

    /** Whether a zero total cost from a nonzero amount succeeds without consulting any port. */
    protected boolean skipFreePortCheck() { return true; }

    @Override public boolean canSatisfy(HatchCollection hatches) {
        return canSatisfy(hatches, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean canSatisfy(HatchCollection hatches, RecipeModifiers modifiers) {
        return transfer(hatches, modifiers, parallelism(), true);
    }
    @Override
    public boolean reserve(HatchCollection hatches, RecipeModifiers modifiers) {
        return settle(hatches, modifiers);
    }
    /**
     * If the hatches are already a transaction view, the moves join that outer view. Otherwise a
     * new transaction is opened, and commit is attempted only after transfer succeeds.
     */
    private boolean settle(HatchCollection hatches, RecipeModifiers modifiers) {
        if (hatches.isTransactionView()) return transfer(hatches, modifiers, parallelism(), false);
        var transaction = new ResourceTransaction();
        return transfer(hatches.transactionView(transaction), modifiers, parallelism(), false)
                && transaction.commit();
    }
    @Override public boolean apply(HatchCollection hatches, RandomSource rng) {
        return settle(hatches, RecipeModifiers.EMPTY);
    }
    @Override
    public boolean tick(HatchCollection hatches, RandomSource rng) {
        return settle(hatches, RecipeModifiers.EMPTY);
    }
    @Override
    public boolean apply(HatchCollection hatches, RandomSource rng, RecipeModifiers modifiers) {
        return settle(hatches, modifiers);
    }
    @Override
    public boolean tick(HatchCollection hatches, RandomSource rng, RecipeModifiers modifiers) {
        return settle(hatches, modifiers);
    }

    @Override
    public int parallelLimit(HatchCollection hatches, RecipeModifiers modifiers, int cap) {
        // A non-parallel requirement is all-or-nothing: one passing run grants the full cap.
        if (!isParallelizable()) return transfer(hatches, modifiers, 1, true) ? cap : 0;
        int low = 0, high = Math.max(0, cap);
        while (low < high) {
            // The midpoint rounds up so that low always advances, and long arithmetic avoids
            // overflow near Integer.MAX_VALUE. Example: with cap 10 and room for 7 runs, the
            // probes are 5, 8, 6 and 7, and the result is 7.
            int probe = low + (int)(((long)high - low + 1L) / 2L);
            if (transfer(hatches, modifiers, probe, true)) low = probe; else high = probe - 1;
        }
        return low;
    }
    @Override public String startFailure(HatchCollection hatches) {
        return ioType() == IOType.INPUT ? "craftcheck.failure.magic.input" : "craftcheck.failure.magic.output";
    }

    @Override
    public String describe() {
        String name = Component.m_237115_("magic.modular_machinery_reborn." + family.path()).getString();
        // Whole amounts print without a decimal point, so 250.0 shows as 250.
        String value = amount == Math.floor(amount) ? String.format(Locale.ROOT, "%.0f", amount) : Double.toString(amount);
        return value + " " + name + (variant.isEmpty() ? "" : " (" + variant + ")") + (perTick() ? "/t" : "");
    }
}
