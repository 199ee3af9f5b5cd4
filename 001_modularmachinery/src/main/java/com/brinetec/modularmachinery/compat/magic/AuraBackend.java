/*
 * Exposes the aura around a magic hatch as a MagicPort resource and reaches the IAuraChunk API
 * only through ApiReflection. access() returns a View bound to the hatch's level, its position,
 * its aura chunk object and the chunk columns within one block of it. The View reads aura with
 * getAuraInArea and moves it with storeAura or drainAura at a drain spot. Inside a
 * ResourceTransaction, every view on one level goes through a shared Coordinator. The Coordinator
 * plans moves against projected drain-spot values, records each real move to run later, and can
 * write back serialized chunk data on rollback.
 */
package com.brinetec.modularmachinery.compat.magic;

import com.brinetec.modularmachinery.magic.MagicBackend;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;
import com.brinetec.modularmachinery.magic.MagicPort;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.INBTSerializable;

public final class AuraBackend implements MagicBackend {

    private final MagicHatchBlockEntity hatch;
    /**
     * Both API types resolve when the backend is built, so construction throws
     * IllegalStateException if either is absent.
     */
    private final Class<?> api = ApiReflection.type("de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk");
    private final Class<?> auraType = ApiReflection.type("de.ellpeck.naturesaura.api.aura.type.IAuraType");
    private static final Class<?>[] LOCATION = {Level.class, BlockPos.class};

    public AuraBackend(MagicHatchBlockEntity hatch) {
        this.hatch = hatch;
    }

    @Override
    public MagicFamily family() {
        return MagicFamily.AURA;
    }

    @Override
    public boolean input() {
        return hatch.input();
    }

    private Object chunk() {
        return ApiReflection.call(api, null, "getAuraChunk", LOCATION,
                hatch.m_58904_(), hatch.m_58899_());
    }

    /**
     * An empty name stands for no chunk or no type, and variants() then offers nothing.
     */
    private String name(Object chunk) {
        if (chunk == null) {
            return "";
        }
        Object type = ApiReflection.call(api, chunk, "getType", new Class<?>[0]);
        return type == null ? "" : ApiReflection.call(auraType, type, "getName",
                new Class<?>[0]).toString();
    }

    @Override
    public String[] variants() {
        Level level = hatch.m_58904_();
        if (level == null || level.f_46443_ || footprint(level, hatch.m_58899_()) == null) {
            return new String[0];
        }
        String name = name(chunk());
        return name.isEmpty() ? new String[0] : new String[]{name};
    }

    @SuppressWarnings("unchecked")
    private static INBTSerializable<CompoundTag> serializer(Object chunk) {
        return (INBTSerializable<CompoundTag>) chunk;
    }

    private record ViewKey(Level level, BlockPos pos, int radius) {
    }

    private record TransactionKey(Level level) {
    }

    /**
     * State of one column: the chunk object for identity checks and rollback, its type name and
     * its serialized NBT.
     */
    private record Saved(Object chunk, String type, CompoundTag data) {
    }

    /**
     * Covers every 16-block column touched by a one-block radius, the same radius amount() passes
     * to getAuraInArea. Example: x = 15 spans columns 14>>4 = 0 to 16>>4 = 1, while x = 8 stays in
     * column 0, so the map holds one to four entries keyed by each column's corner at y 0. It
     * returns null if any corner fails m_46805_ or has no aura chunk, and it checks every corner
     * before fetching any chunk.
     */
    private Map<BlockPos, Object> footprint(Level level, BlockPos pos) {
        Map<BlockPos, Object> result = new LinkedHashMap<>();
        int minX = (pos.m_123341_() - 1) >> 4;
        int maxX = (pos.m_123341_() + 1) >> 4;
        int minZ = (pos.m_123343_() - 1) >> 4;
        int maxZ = (pos.m_123343_() + 1) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.m_46805_(new BlockPos(x << 4, pos.m_123342_(), z << 4))) {
                    return null;
                }
            }
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos at = new BlockPos(x << 4, 0, z << 4);
                Object value = ApiReflection.call(api, null, "getAuraChunk", LOCATION, level, at);
                if (value == null) {
                    return null;
                }
                result.put(at, value);
            }
        }
        return result;
    }

    private Map<BlockPos, Saved> save(Map<BlockPos, Object> footprint) {
        Map<BlockPos, Saved> result = new LinkedHashMap<>();
        footprint.forEach((at, chunk) -> result.put(at, new Saved(chunk, name(chunk),
                serializer(chunk).serializeNBT().m_6426_())));
        return result;
    }

    /**
     * A column matches only if it still passes m_46805_, getAuraChunk returns the identical
     * object, and both the type name and the serialized NBT are equal. An empty map matches
     * trivially.
     */
    private boolean matches(Level level, Map<BlockPos, Saved> saved) {
        for (Map.Entry<BlockPos, Saved> entry : saved.entrySet()) {
            BlockPos at = entry.getKey();
            Saved before = entry.getValue();
            if (!level.m_46805_(at)) {
                return false;
            }
            Object current = ApiReflection.call(api, null, "getAuraChunk", LOCATION, level, at);
            if (current != before.chunk() || !name(current).equals(before.type())
                    || !serializer(current).serializeNBT().equals(before.data())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public MagicPort.Access access(String variant) {
        Level level = hatch.m_58904_();
        BlockPos pos = hatch.m_58899_();
        if (level == null || level.f_46443_) {
            return null;
        }
        // The View keeps this m_7949_ result, and valid() later compares it with the hatch's live
        // position.
        pos = pos.m_7949_();
        Map<BlockPos, Object> area = footprint(level, pos);
        if (area == null) {
            return null;
        }
        Object chunk = chunk();
        // The variant must equal the name of the aura type currently at the hatch; otherwise no
        // access is given.
        if (!name(chunk).equals(variant)) {
            return null;
        }
        return new View(level, pos, chunk, variant, area);
    }

    private final class View implements MagicPort.Access {
        final Level level; final BlockPos pos; final Object chunk;
        final String variant; final Map<BlockPos, Object> area;
        View(Level level, BlockPos pos, Object chunk, String variant, Map<BlockPos, Object> area) {
            this.level = level; this.pos = pos; this.chunk = chunk; this.variant = variant; this.area = area;
        }
        /**
         * Records compare by value, so two views of the same level and position share one
         * identity.
         */
        @Override public Object identity() { return new ViewKey(level, pos, 1); }

        @Override
        public void prepare(ResourceTransaction transaction) {
            // The key holds only the level, so every view on that level hands transaction.shared
            // an equal key with the same Coordinator factory.
            transaction.shared(new TransactionKey(level), () -> new Coordinator(level, transaction));
        }

        @Override
        public MagicPort.Access plan(ResourceTransaction transaction) {
            Coordinator coordinator = transaction.shared(new TransactionKey(level),
                    () -> new Coordinator(level, transaction));
            return coordinator.view(this);
        }

        /**
         * Stays valid only while the hatch's m_58901_ check is false, the hatch keeps the same
         * level and position, every footprint column still holds the same chunk object, and the
         * hatch's aura chunk and its type name are unchanged.
         */
        @Override public boolean valid() {
            if (hatch.m_58901_() || hatch.m_58904_() != level || !hatch.m_58899_().equals(pos)) {
                return false;
            }
            Map<BlockPos, Object> current = footprint(level, pos);
            if (current == null || current.size() != area.size()) {
                return false;
            }
            for (Map.Entry<BlockPos, Object> e : area.entrySet()) {
                if (current.get(e.getKey()) != e.getValue()) {
                    return false;
                }
            }
            return chunk() == chunk && name(chunk).equals(variant);
        }
        @Override public double amount() {
            if (!valid()) {
                // NaN signals an invalid view instead of returning a stale number.
                return Double.NaN;
            }
            return ((Number) ApiReflection.call(api, null, "getAuraInArea",
                    new Class<?>[]{Level.class, BlockPos.class, int.class}, level, pos, 1)).intValue();
        }
        @Override public double minimum() { return Integer.MIN_VALUE; }
        @Override public double maximum() { return Integer.MAX_VALUE; }

        @Override
        public double move(double delta, boolean simulate) {
            if (!valid() || !Double.isFinite(delta)) {
                return 0;
            }
            // The magnitude is floored and capped by the headroom to the int range. Example: delta
            // 2.7 at amount 100 gives 2, and delta -3.5 at amount 10 gives -3.
            double capped = delta >= 0
                    ? Math.min(Math.floor(delta), maximum() - amount())
                    : -Math.min(Math.floor(-delta), amount() - minimum());
            int count = (int) Math.min(Integer.MAX_VALUE, Math.abs(capped));
            if (count <= 0) {
                return 0;
            }
            long change = capped >= 0 ? count : -count;
            BlockPos target = pos;
            // The drain spot at the hatch may not absorb the change within the int range. The
            // search therefore steps target with m_7494_ up to 4096 times and moves at the first
            // spot where the change fits; if none fits, the result is 0.
            for (int hops = 0; hops < 4096; hops++) {
                long spot = ((Number) ApiReflection.call(chunk,
                        "getDrainSpot", new Class<?>[]{BlockPos.class}, target)).intValue();
                if (spot + change >= Integer.MIN_VALUE && spot + change <= Integer.MAX_VALUE) {
                    return moveAt(target, change, simulate);
                }
                if (target.m_123342_() == Integer.MAX_VALUE) {
                    return 0;
                }
                target = target.m_7494_();
            }
            return 0;
        }

        private double moveAt(BlockPos target, long delta, boolean simulate) {
            // Repeats the checks from move because apply calls this directly, long after the move
            // was planned.
            if (!valid() || delta == 0 || Math.abs(delta) > Integer.MAX_VALUE) {
                return 0;
            }
            long spot = ((Number) ApiReflection.call(chunk,
                    "getDrainSpot", new Class<?>[]{BlockPos.class}, target)).intValue();
            if (spot + delta < Integer.MIN_VALUE || spot + delta > Integer.MAX_VALUE) {
                return 0;
            }
            // Positive deltas store and negative deltas drain the magnitude, and the reply is
            // re-signed to match the sign of delta.
            int moved = ((Number) ApiReflection.call(api, chunk,
                    delta >= 0 ? "storeAura" : "drainAura",
                    new Class<?>[]{BlockPos.class, int.class, boolean.class, boolean.class},
                    target, (int) Math.abs(delta), false, simulate)).intValue();
            return delta >= 0 ? moved : -moved;
        }

        @Override
        public Object snapshot() {
            if (!valid()) {
                throw new IllegalStateException("Aura footprint unavailable");
            }
            return AuraBackend.this.save(area);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean unchanged(Object snapshot) {
            return valid() && AuraBackend.this.matches(level, (Map<BlockPos, Saved>) snapshot);
        }

        @Override
        public void restore(Object snapshot) {
            // Snapshots can be taken and compared here, but writing them back happens only in
            // Coordinator.rollback, which checks the whole written set first.
            throw new IllegalStateException("Aura rollback requires its guarded transaction footprint coordinator");
        }
    }

    /**
     * One instance per level per transaction: it plans moves without touching the world, then
     * replays them through apply. before holds each column's state when first planned, expected
     * tracks what apply has left, written lists the columns apply actually changed, and spots
     * keeps each drain spot's first-read and planned values. budget caps the total work at 65536
     * steps; conflict marks the plan unusable, and uncertain is set while a native move is in
     * flight.
     */
    private final class Coordinator {
        final Level level;
        final ResourceTransaction transaction;
        final Map<BlockPos, Saved> before = new LinkedHashMap<>();
        final Map<BlockPos, Saved> expected = new LinkedHashMap<>();
        final List<View> views = new ArrayList<>();
        final Set<BlockPos> written = new LinkedHashSet<>();
        final Map<BlockPos, Spot> spots = new LinkedHashMap<>();
        int budget = 65536; boolean conflict; boolean uncertain;
        private final class Spot {
            final int initial; int working;
            Spot(View source, BlockPos at) {
                initial = ((Number) ApiReflection.call(source.chunk, "getDrainSpot", new Class<?>[]{BlockPos.class}, at)).intValue();
                working = initial;
            }
        }
        /**
         * Once the budget runs out, conflict stays set, so every later planned move and the
         * enlisted condition fail.
         */
        private boolean use() {
            if (--budget >= 0) {
                return true;
            }
            conflict = true;
            return false;
        }
        /**
         * Adds the planned change of every spot whose m_123331_ to the view's position is at most
         * 1 onto the aura read when the view was planned. Example: base 500 with one spot at the
         * hatch moved from 40 to 35 gives 495. Running out of budget or leaving the int range
         * yields NaN.
         */
        private double projected(View source, double base) {
            long result = (long) base;
            for (Map.Entry<BlockPos, Spot> e : spots.entrySet()) {
                if (!use()) {
                    return Double.NaN;
                }
                if (e.getKey().m_123331_(source.pos) <= 1) {
                    result += (long) e.getValue().working - e.getValue().initial;
                }
            }
            return result < Integer.MIN_VALUE || result > Integer.MAX_VALUE ? Double.NaN : result;
        }
        Coordinator(Level level, ResourceTransaction transaction) {
            this.level = level; this.transaction = transaction;
            // The enlisted condition requires no conflict, all columns unchanged since first
            // planned, and every view still valid; rollback is passed alongside it.
            transaction.enlist(() -> !conflict && AuraBackend.this.matches(level, before) && views.stream().allMatch(View::valid),
                    this::rollback);
        }
        MagicPort.Access view(View source) {
            views.add(source);
            for (Map.Entry<BlockPos, Saved> e : AuraBackend.this.save(source.area).entrySet()) {
                // putIfAbsent keeps the first snapshot of a column shared by several views, so
                // rollback restores the state from before any of them moved.
                before.putIfAbsent(e.getKey(), e.getValue());
                expected.putIfAbsent(e.getKey(), e.getValue());
            }
            return new MagicPort.Access() {
                // base is read once here, and amount() afterwards only adds planned spot changes
                // without reading the world again.
                final double base = source.amount();
                @Override public Object identity() { return source.identity(); }
                @Override public double amount() { return projected(source, base); }
                @Override public double minimum() { return source.minimum(); }
                @Override public double maximum() { return source.maximum(); }
                @Override public boolean valid() { return !conflict && source.valid(); }
                @Override public double move(double delta, boolean simulate) {
                    if (!Double.isFinite(delta) || !valid()) {
                        return 0;
                    }
                    double working = amount();
                    if (!Double.isFinite(working)) {
                        return 0;
                    }
                    // Clamped to the int range around the projected amount and then floored in
                    // magnitude, the same way View.move treats native amounts.
                    double moved = delta >= 0
                            ? Math.max(0, Math.min(delta, maximum() - working))
                            : -Math.max(0, Math.min(-delta, working - minimum()));
                    moved = Math.copySign(Math.floor(Math.abs(moved)), moved);
                    if (moved == 0 || !MagicPort.movementMatches(working + moved - working, moved)) {
                        return 0;
                    }
                    moved = Math.copySign(Math.min(Math.abs(moved), Integer.MAX_VALUE), moved);
                    long exact = (long) moved;
                    BlockPos target = source.pos;
                    Spot selected = null;
                    for (int hops = 0; hops < 4096; hops++) {
                        if (!use()) {
                            return 0;
                        }
                        // A spot is created the first time it is reached and reads the live drain
                        // spot then; simulated moves may create spots but never change working.
                        Spot spot = spots.computeIfAbsent(target, key -> new Spot(source, key));
                        long next = (long) spot.working + exact;
                        if (next >= Integer.MIN_VALUE && next <= Integer.MAX_VALUE) {
                            selected = spot;
                            break;
                        }
                        if (target.m_123342_() == Integer.MAX_VALUE) {
                            break;
                        }
                        target = target.m_7494_();
                    }
                    if (selected == null) {
                        if (!simulate) {
                            // A real move that fits nowhere poisons the whole plan, while a
                            // simulation just reports 0.
                            conflict = true;
                        }
                        return 0;
                    }
                    if (!simulate) {
                        if (!use()) {
                            return 0;
                        }
                        // expectedSpot and after are the values apply will demand to see before
                        // and after the native call.
                        int expectedSpot = selected.working;
                        selected.working = (int) (selected.working + exact);
                        double after = projected(source, base);
                        if (!Double.isFinite(after)) {
                            conflict = true;
                            return 0;
                        }
                        BlockPos at = target;
                        // The world is untouched here; the recorded action performs the native
                        // move later.
                        transaction.record(() -> apply(source, working, after, at, expectedSpot, exact));
                    }
                    return moved;
                }
            };
        }
        boolean apply(View source, double start, double after, BlockPos target, int expectedSpot, long delta) {
            // Refuses unless the world still looks exactly as the plan left it. That means no
            // conflict, a valid view, every column equal to expected, the live amount equal to the
            // projection at planning time, and the drain spot at its planned pre-move value.
            if (conflict || !source.valid() || !AuraBackend.this.matches(level, expected)
                    || source.amount() != start) {
                return false;
            }
            if (((Number) ApiReflection.call(source.chunk, "getDrainSpot", new Class<?>[]{BlockPos.class}, target)).intValue()
                    != expectedSpot) {
                return false;
            }
            // If moveAt throws, uncertain stays set and rollback refuses to guess the resulting
            // state.
            uncertain = true;
            double moved = source.moveAt(target, delta, false);
            // Columns whose data changed join written, and expected advances to the new state so
            // that the next apply and rollback compare against it.
            for (Map.Entry<BlockPos, Saved> e : AuraBackend.this.save(source.area).entrySet()) {
                if (!e.getValue().data().equals(expected.get(e.getKey()).data())) {
                    written.add(e.getKey());
                }
                expected.put(e.getKey(), e.getValue());
            }
            uncertain = false;
            // Succeeds only if the full amount moved and both the area total and the drain spot
            // land where the plan said. Example: start 500, delta -5 and spot 40 require moved -5,
            // amount 495 and spot 35.
            return moved == delta && source.amount() == after
                    && ((Number) ApiReflection.call(source.chunk, "getDrainSpot", new Class<?>[]{BlockPos.class}, target)).longValue()
                    == expectedSpot + delta;
        }
        void rollback() {
            if (uncertain) {
                throw new IllegalStateException("Aura rollback unresolved: native move failed without a proven postimage; current state retained");
            }
            if (written.isEmpty()) {
                return;
            }
            // Every written column is checked against expected before any is restored, so a change
            // made elsewhere aborts the rollback with nothing partly written.
            for (BlockPos at : written) {
                if (!AuraBackend.this.matches(level, Map.of(at, expected.get(at)))) {
                    throw new IllegalStateException("Aura rollback unresolved: footprint changed/unloaded; external state retained at " + at);
                }
            }
            for (BlockPos at : written) {
                Saved original = before.get(at);
                // Loads the first-seen NBT back into the same chunk object and calls markDirty on
                // it.
                serializer(original.chunk()).deserializeNBT(original.data().m_6426_());
                ApiReflection.call(api, original.chunk(), "markDirty", new Class<?>[0]);
            }
            written.clear();
        }
    }
}
