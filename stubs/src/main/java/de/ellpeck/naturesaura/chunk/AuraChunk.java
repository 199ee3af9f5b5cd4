/* Stand-in for Nature's Aura's AuraChunk: the aura chunk attached to each chunk of a level, holding its drain spots. */
package de.ellpeck.naturesaura.chunk;

import de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk;
import de.ellpeck.naturesaura.api.aura.type.IAuraType;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class AuraChunk implements IAuraChunk {
    private static final Map<Level, Map<Long, AuraChunk>> CHUNKS = new WeakHashMap<>();

    private final IAuraType type;
    private final Map<BlockPos, Integer> spots = new TreeMap<>();
    private boolean dirty;

    public AuraChunk(IAuraType type) {
        this.type = type;
    }

    /**
     * Keeps aura chunks in a weak per-level map, created on first lookup, instead of attaching
     * them to each chunk as Nature's Aura does, so spots last only as long as the Level object.
     */
    public static synchronized AuraChunk of(Level level, BlockPos pos) {
        return CHUNKS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(new ChunkPos(pos).m_45588_(), c -> new AuraChunk(IAuraType.forLevel(level)));
    }

    /** The sum of the spots of the level within radius blocks of pos. */
    public static int spotsInArea(Level level, BlockPos pos, int radius) {
        int sum = 0;
        for (int x = (pos.m_123341_() - radius) >> 4; x <= (pos.m_123341_() + radius) >> 4; x++) {
            for (int z = (pos.m_123343_() - radius) >> 4; z <= (pos.m_123343_() + radius) >> 4; z++) {
                for (Map.Entry<BlockPos, Integer> spot : of(level, new BlockPos(x << 4, 0, z << 4)).spots.entrySet()) {
                    if (spot.getKey().m_123331_(pos) <= (double) radius * radius) sum += spot.getValue();
                }
            }
        }
        return sum;
    }

    @Override
    public IAuraType getType() {
        return type;
    }

    @Override
    public int getDrainSpot(BlockPos pos) {
        return spots.getOrDefault(pos, 0);
    }

    private int change(BlockPos pos, int amount, boolean simulate) {
        if (!simulate && amount != 0) {
            int next = getDrainSpot(pos) + amount;
            if (next == 0) spots.remove(pos.m_7949_());
            else spots.put(pos.m_7949_(), next);
            markDirty();
        }
        return Math.abs(amount);
    }

    @Override
    public int storeAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate) {
        int spot = getDrainSpot(pos);
        if (aimForZero) amount = Math.max(0, Math.min(amount, -spot));
        return change(pos, amount, simulate);
    }

    @Override
    public int drainAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate) {
        int spot = getDrainSpot(pos);
        if (aimForZero) amount = Math.max(0, Math.min(amount, spot));
        return change(pos, -amount, simulate);
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    @Override
    public CompoundTag serializeNBT() {
        ListTag list = new ListTag();
        spots.forEach((pos, amount) -> {
            CompoundTag spot = new CompoundTag();
            spot.m_128356_("pos", pos.m_121878_());
            spot.m_128405_("amount", amount);
            list.add(spot);
        });
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("drain_spots", list);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        spots.clear();
        ListTag list = tag.m_128437_("drain_spots", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag spot = list.m_128728_(i);
            spots.put(BlockPos.m_122022_(spot.m_128454_("pos")), spot.m_128451_("amount"));
        }
    }
}
