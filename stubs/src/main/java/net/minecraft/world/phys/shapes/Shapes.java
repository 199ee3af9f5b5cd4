/* Stand-in for Minecraft's Shapes: builds voxel shapes from boxes. */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    /** empty. */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** block: the full cube. */
    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    /** box: bounds in block units (0..1). */
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) {
            throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        }
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }

    /** create(AABB). */
    public static VoxelShape m_83064_(AABB box) {
        // Empty only at size zero or less; Minecraft also gives empty for sizes below 1.0E-7.
        return box.m_82362_() <= 0 || box.m_82376_() <= 0 || box.m_82385_() <= 0 ? EMPTY : new VoxelShape(List.of(box));
    }

    /** or. */
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) {
        // Just appends both box lists, keeping overlaps, unlike Minecraft, which merges the
        // shapes.
        List<AABB> all = new ArrayList<>(a.m_83299_());
        all.addAll(b.m_83299_());
        return new VoxelShape(all);
    }

    /** or(first, others...). */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) {
            out = m_83110_(out, s);
        }
        return out;
    }

    /** Stand-in for Shapes.DoubleLineConsumer. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void m_83161_(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
