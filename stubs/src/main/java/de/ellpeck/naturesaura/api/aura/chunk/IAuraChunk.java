/*
 * Stand-in for Nature's Aura's IAuraChunk: the aura of one chunk, kept as drain spots (amounts above or
 * below the default aura) at block positions. The aura of an area is the default aura plus every
 * spot within the radius.
 */
package de.ellpeck.naturesaura.api.aura.chunk;

import de.ellpeck.naturesaura.api.aura.type.IAuraType;
import de.ellpeck.naturesaura.chunk.AuraChunk;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.INBTSerializable;

public interface IAuraChunk extends INBTSerializable<CompoundTag> {
    int DEFAULT_AURA = 1_000_000;

    static IAuraChunk getAuraChunk(Level level, BlockPos pos) {
        return AuraChunk.of(level, pos);
    }

    static int getAuraInArea(Level level, BlockPos pos, int radius) {
        return DEFAULT_AURA + AuraChunk.spotsInArea(level, pos, radius);
    }

    IAuraType getType();

    int getDrainSpot(BlockPos pos);

    /** Adds to the spot at pos; aimForZero stores only while the spot is below zero, up to zero. Returns the amount stored. */
    int storeAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate);

    /** Takes from the spot at pos; aimForZero drains only while the spot is above zero, down to zero. Returns the amount drained. */
    int drainAura(BlockPos pos, int amount, boolean aimForZero, boolean simulate);

    void markDirty();
}
