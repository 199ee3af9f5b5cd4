/* Stand-in for Minecraft's TickingBlockEntity: one ticking entry of a level. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public interface TickingBlockEntity {
    /** tick. */
    void m_142224_();

    /** isRemoved. */
    boolean m_142220_();

    /** getPos. */
    BlockPos m_142689_();

    /** getType. */
    String m_142280_();
}
