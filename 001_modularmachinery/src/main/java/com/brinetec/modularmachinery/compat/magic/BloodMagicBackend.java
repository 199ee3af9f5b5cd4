/*
 * Bridges a magic hatch to Blood Magic purely through reflection, resolving the mod's classes and
 * methods via ApiReflection. Life-essence hatches use the orb in slot 0 of the hatch's orb
 * inventory and follow its binding to a soul network. Every fifth tick an input hatch syphons LP
 * into its stored count, and an output hatch pushes stored LP back into the network. Will hatches
 * instead expose the demon will of the hatch's chunk, one access per will variant, read and moved
 * through WorldDemonWillHandler. The rest of the machine reads and moves amounts through the
 * MagicPort.Access objects that access() returns.
 */
package com.brinetec.modularmachinery.compat.magic;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.magic.MagicBackend;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;
import com.brinetec.modularmachinery.magic.MagicPort;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Blood Magic bindings for LP hatches and will by world chunk.
 */
public final class BloodMagicBackend implements MagicBackend {
    private final MagicHatchBlockEntity hatch;
    /**
     * Each Class is looked up once when the backend is built and is reused below as the receiver
     * type of reflective calls.
     */
    private final Class<?> orbType = ApiReflection.type("wayoftime.bloodmagic.common.item.IBloodOrb");
    private final Class<?> bindable = ApiReflection.type("wayoftime.bloodmagic.common.item.IBindable");
    private final Class<?> binding = ApiReflection.type("wayoftime.bloodmagic.core.data.Binding");
    private final Class<?> network = ApiReflection.type("wayoftime.bloodmagic.core.data.SoulNetwork");
    private final Class<?> ticket = ApiReflection.type("wayoftime.bloodmagic.core.data.SoulTicket");
    private final Class<?> willHandler = ApiReflection.type("wayoftime.bloodmagic.demonaura.WorldDemonWillHandler");
    private final Class<?> willType = ApiReflection.type("wayoftime.bloodmagic.api.compat.EnumDemonWillType");

    public BloodMagicBackend(MagicHatchBlockEntity hatch) {
        this.hatch = hatch;
    }

    @Override
    public MagicFamily family() {
        return hatch.family();
    }

    @Override
    public boolean input() {
        return hatch.input();
    }

    private ItemStack orb() {
        // With zero slots, ItemStack.f_41583_ is returned in place of slot 0.
        return hatch.orbs().getSlots() == 0 ? ItemStack.f_41583_ : hatch.orbs().getStackInSlot(0);
    }

    @Override
    public boolean acceptsOrb(ItemStack stack) {
        // An orb must implement both IBloodOrb and IBindable: the first gives its capacity, the
        // second its binding to a network.
        return !stack.m_41619_() && orbType.isInstance(stack.m_41720_()) && bindable.isInstance(stack.m_41720_());
    }

    @Override
    public int orbCapacity() {
        ItemStack stack = orb();
        if (!acceptsOrb(stack)) return 0;
        Object bloodOrb = ApiReflection.call(orbType, stack.m_41720_(), "getOrb", new Class<?>[] { ItemStack.class }, stack);
        // A null orb gives 0, and a negative reported capacity is clamped to 0, so boundOrb() and
        // tick() treat the orb as unusable.
        return bloodOrb == null ? 0 : Math.max(0, ((Number) ApiReflection.call(bloodOrb, "getCapacity", new Class<?>[0])).intValue());
    }

    private Object network() {
        ItemStack stack = orb();
        if (!acceptsOrb(stack)) return null;
        try {
            Object bound = ApiReflection.call(bindable, stack.m_41720_(), "getBinding", new Class<?>[] { ItemStack.class }, stack);
            if (bound == null) return null;
            Class<?> helper = ApiReflection.type("wayoftime.bloodmagic.util.helper.NetworkHelper");
            // NetworkHelper.getSoulNetwork is called statically, hence the null receiver, with the
            // binding object as its argument.
            return ApiReflection.call(helper, null, "getSoulNetwork", new Class<?>[] { binding }, bound);
        } catch (NullPointerException | IllegalArgumentException ignored) {
            // NullPointerException and IllegalArgumentException from these calls become null,
            // which boundOrb() and tick() read as "no network".
            return null; // a malformed binding is not a usable network
        }
    }

    @Override
    public boolean boundOrb() {
        return orbCapacity() > 0 && network() != null;
    }

    private Object ticket(int amount) {
        try {
            // syphon and add both take a SoulTicket built from the amount; a reflective failure
            // here becomes an IllegalStateException.
            return ticket.getConstructor(int.class).newInstance(amount);
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    /** Moves LP between the bound soul network and the hatch every five server ticks. */
    @Override
    public void tick() {
        if (family() != MagicFamily.LIFEESSENCE || hatch.m_58904_() == null || hatch.m_58904_().f_46443_) return;
        if (hatch.m_58904_().m_46467_() % 5L != 0L) return;
        Object soul = network();
        int max = orbCapacity();
        if (soul == null || max <= 0) return;
        int before = ((Number) ApiReflection.call(network, soul, "getCurrentEssence", new Class<?>[0])).intValue();
        if (input()) {
            // An input hatch fills only up to a tenth of the orb capacity, limited by the LP the
            // network holds. For example, max 10000, stored 300 and before 5000 give min(700,
            // 5000) = 700.
            int wanted = Math.min(Math.max(0, max / 10 - hatch.stored()), Math.max(0, before));
            if (wanted <= 0) return;
            int moved = ((Number) ApiReflection.call(network, soul, "syphon", new Class<?>[] { ticket }, ticket(wanted))).intValue();
            // A negative result, or one that would overflow the int stored count, is refused: the
            // network balance is reset to the value read before, and the hatch is left unchanged.
            if (moved < 0 || moved > Integer.MAX_VALUE - hatch.stored()) {
                ApiReflection.call(network, soul, "setCurrentEssence", new Class<?>[] { int.class }, before);
                return;
            }
            hatch.stored(hatch.stored() + moved);
        } else if (hatch.stored() > 0) {
            // Request no more than the orb capacity and the int range leave room for.
            long balance = before;
            // Example: stored 400, max 1000 and balance 800 give min(400, min(200,
            // Integer.MAX_VALUE - 800)) = 200. The long arithmetic keeps max - balance from
            // wrapping.
            long request = Math.min(hatch.stored(), Math.min(max - balance, Integer.MAX_VALUE - balance));
            if (request <= 0) return;
            int accepted;
            int after;
            try {
                // max is passed as the cap the network may be filled to.
                accepted = ((Number) ApiReflection.call(network, soul, "add", new Class<?>[] { ticket, int.class }, ticket((int) request), max)).intValue();
                after = ((Number) ApiReflection.call(network, soul, "getCurrentEssence", new Class<?>[0])).intValue();
            } catch (RuntimeException | LinkageError error) {
                // A failing cross-mod call must not break the server tick.
                ModularMachineryReborn.LOGGER.warn("Blood Magic LP fill failed; hatch cache retained", error);
                return;
            }
            // The credit is measured from the balances read before and after, because the returned
            // value need not match what actually changed.
            long credited = after - balance;
            // Example: request 200, accepted 200 and a balance of 800 then 1000 give credited 200,
            // and the hatch drops by 200.
            if (accepted == credited && credited >= 0 && credited <= request) hatch.stored(hatch.stored() - (int) credited);
            else if (credited >= 0 && credited <= request) {
                // Settle by the observed change of the network even if the returned value disagrees.
                ModularMachineryReborn.LOGGER.warn("Blood Magic LP fill returned " + accepted + " but the network changed by " + credited + "; settling by the observed balance");
                hatch.stored(hatch.stored() - (int) credited);
            } else {
                // An implausible change leaves the hatch cache untouched.
                ModularMachineryReborn.LOGGER.warn("Blood Magic LP fill inconsistency (moved=" + accepted + ", credited=" + credited + ", request=" + request + "); hatch cache retained");
            }
        }
    }

    @Override
    public String[] variants() {
        // Only will hatches have named variants; life-essence hatches offer the single empty
        // variant.
        return family() == MagicFamily.WILL
                ? new String[] { "default", "corrosive", "destructive", "vengeful", "steadfast" }
                : new String[] { "" };
    }

    /**
     * Identity key for will accesses: records compare their components, so accesses from hatches
     * in the same level and chunk have equal identities.
     */
    private record ChunkKey(Level level, long pos) {}

    @Override
    public MagicPort.Access access(String variant) {
        if (family() == MagicFamily.LIFEESSENCE) {
            if (!variant.isEmpty()) return null;
            // Snapshot of the orb at the moment the access is created, compared against the
            // current orb in valid().
            ItemStack expected = orb().m_41777_();
            return new MagicPort.Access() {
                public Object identity() { return hatch; }
                // Swapping the orb for one that m_41728_ does not match invalidates the access, as
                // does losing the binding or the level.
                public boolean valid() { return !hatch.m_58901_() && hatch.m_58904_() != null && !hatch.m_58904_().f_46443_ && boundOrb() && ItemStack.m_41728_(expected, orb()); }
                public double amount() { return hatch.stored(); }
                public double minimum() { return 0.0D; }
                // An input hatch's ceiling follows tick(): with capacity 5000, it is 500 for input
                // and 5000 for output. It is never below what is already stored.
                public double maximum() { return Math.max(hatch.stored(), input() ? orbCapacity() / 10 : orbCapacity()); }
                public double move(double delta, boolean simulate) {
                    if (!valid() || !Double.isFinite(delta)) return 0.0D;
                    // Only whole units move. For example, delta 2.7 with maximum 100 and amount 99
                    // gives min(2, 1) = 1, and delta -3.5 with amount 2 gives -min(3, 2) = -2.
                    double applied = delta >= 0.0D ? Math.min(Math.floor(delta), maximum() - amount()) : -Math.min(Math.floor(-delta), amount());
                    if (!simulate) hatch.stored((int) (amount() + applied));
                    return applied;
                }
                // The token must be a Double; its int part becomes the stored count.
                public void restore(Object token) { hatch.stored(((Double) token).intValue()); }
            };
        }
        // An unknown variant yields no access.
        if (!List.of(variants()).contains(variant)) return null;
        Level level = hatch.m_58904_();
        BlockPos pos = hatch.m_58899_();
        // The level and position are captured here, so the access stays tied to this level and
        // chunk.
        if (level == null || level.f_46443_ || !level.m_46805_(pos)) return null;
        // The variant string is handed to ApiReflection.constant unchanged to pick the
        // EnumDemonWillType value.
        Object demon = ApiReflection.constant(willType, variant);
        return new MagicPort.Access() {
            public Object identity() { return new ChunkKey(level, new ChunkPos(pos).m_45588_()); }
            // Fails once the hatch is in a different level from the captured one, or the m_46805_
            // check on pos fails.
            public boolean valid() { return !hatch.m_58901_() && hatch.m_58904_() == level && level.m_46805_(pos); }
            public double amount() { return ((Number) ApiReflection.call(willHandler, null, "getCurrentWill", new Class<?>[] { Level.class, BlockPos.class, willType }, level, pos, demon)).doubleValue(); }
            public double minimum() { return 0.0D; }
            // Chunk will has no fixed upper bound here.
            public double maximum() { return Double.MAX_VALUE; }
            public boolean linearParallelPlanning() { return true; }
            // Returns the spacing between adjacent doubles at the balance; for a zero or negative
            // balance, or an infinite extent, it returns NaN.
            public double parallelQuantum(double balance, double extent) { return balance > 0.0D && Double.isFinite(extent) ? Math.ulp(balance) : Double.NaN; }
            public double move(double delta, boolean simulate) {
                if (!valid() || !Double.isFinite(delta)) return 0.0D;
                // Fills are passed through in full, while a drain is capped at the will currently
                // present.
                double applied = delta >= 0.0D ? delta : -Math.min(-delta, amount());
                // The last argument is !simulate, so a simulated move asks the handler without
                // acting.
                double moved = ((Number) ApiReflection.call(willHandler, null, applied >= 0.0D ? "fillWill" : "drainWill", new Class<?>[] { Level.class, BlockPos.class, willType, double.class, boolean.class }, level, pos, demon, Math.abs(applied), !simulate)).doubleValue();
                // The handler returns a magnitude, and the sign of the request is put back on it.
                return applied >= 0.0D ? moved : -moved;
            }
        };
    }
}
