/*
 * Creates an ME item bus block entity for a given position and state; the class holds no state and
 * cannot be instantiated.
 */
package com.brinetec.modularmachinery.compat.ae2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Ae2ItemBusEntityFactory {
    private Ae2ItemBusEntityFactory() {
    }

    public static BlockEntity create(final BlockPos pos, final BlockState state) {
        return new MeItemBusBlockEntity(pos, state);
    }
}
