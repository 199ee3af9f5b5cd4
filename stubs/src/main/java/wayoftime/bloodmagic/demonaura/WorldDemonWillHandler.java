/* Stand-in for Blood Magic's WorldDemonWillHandler: the demon will of each kind held in each chunk of a level. */
package wayoftime.bloodmagic.demonaura;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import wayoftime.bloodmagic.api.compat.EnumDemonWillType;

public final class WorldDemonWillHandler {
    private static final Map<Level, Map<Long, Map<EnumDemonWillType, Double>>> WILL = new WeakHashMap<>();

    private WorldDemonWillHandler() {
    }

    private static synchronized Map<EnumDemonWillType, Double> chunk(Level level, BlockPos pos) {
        return WILL.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(new ChunkPos(pos).m_45588_(), c -> new EnumMap<>(EnumDemonWillType.class));
    }

    public static double getCurrentWill(Level level, BlockPos pos, EnumDemonWillType type) {
        return chunk(level, pos).getOrDefault(type, 0.0);
    }

    /** Adds the amount to the chunk's will; returns the amount. */
    public static double fillWill(Level level, BlockPos pos, EnumDemonWillType type, double amount, boolean doFill) {
        if (doFill) chunk(level, pos).merge(type, amount, Double::sum);
        return amount;
    }

    /** Takes up to the amount from the chunk's will; returns what was (or would be) taken. */
    public static double drainWill(Level level, BlockPos pos, EnumDemonWillType type, double amount, boolean doDrain) {
        double drained = Math.min(amount, getCurrentWill(level, pos, type));
        if (doDrain) chunk(level, pos).put(type, getCurrentWill(level, pos, type) - drained);
        return drained;
    }
}
