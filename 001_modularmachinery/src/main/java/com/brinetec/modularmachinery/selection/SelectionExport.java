/*
 * Small conversions the construct-tool export shares: the descriptor text of a block state, the
 * quarter turns that bring a controller's facing back to north, the matching turn of an offset,
 * and a block entity's NBT without its world coordinates. A machine whose controller faces F stands
 * in the world as its definition turned k counterclockwise quarter turns (north 0, west 1, south 2,
 * east 3); rotationSteps(F) is the rest of the full turn, 4 - k, so turning world offsets and states
 * that many more times brings them back to the definition's own orientation.
 */
package com.brinetec.modularmachinery.selection;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class SelectionExport {
    private SelectionExport() {
    }

    /**
     * "namespace:path[name=value,...]" with the properties sorted by name, the form BlockMatcher
     * parses; a state without properties gives the bare id.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String describe(BlockState state) {
        String id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString();
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (values.isEmpty()) {
            return id;
        }
        String properties = values.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().m_61708_()))
                .map(entry -> entry.getKey().m_61708_() + "=" + ((Property) entry.getKey()).m_6940_((Comparable) entry.getValue()))
                .collect(Collectors.joining(","));
        return id + "[" + properties + "]";
    }

    /**
     * Counterclockwise quarter turns that bring a controller facing this way back to north: the
     * inverse of the machine's own turns (north 0, west 1, south 2, east 3), so north 0, east 1,
     * south 2, west 3. Vertical facings count as north.
     */
    public static int rotationSteps(Direction facing) {
        if (facing == null) {
            return 0;
        }
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** The offset turned {@code turns} counterclockwise quarter turns, each (x, y, z) to (z, y, -x). */
    public static BlockPos rotate(BlockPos offset, int turns) {
        BlockPos turned = offset;
        for (int i = 0; i < Math.floorMod(turns, 4); i++) {
            turned = new BlockPos(turned.m_123343_(), turned.m_123342_(), -turned.m_123341_());
        }
        return turned;
    }

    /** A copy of the tag without the block entity's x, y and z, which are meaningless after export. */
    public static CompoundTag withoutCoordinates(CompoundTag tag) {
        CompoundTag copy = tag == null ? new CompoundTag() : tag.m_6426_();
        copy.m_128473_("x");
        copy.m_128473_("y");
        copy.m_128473_("z");
        return copy;
    }
}
