/* Stand-in for Minecraft's VoxelShape: a shape kept as a list of boxes. */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** toAabbs. */
    public List<AABB> m_83299_() {
        // Returns the shared unmodifiable list, so adding to it throws, unlike Minecraft, which
        // builds a fresh ArrayList per call.
        return boxes;
    }

    /** isEmpty. */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** bounds: the box around every part. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = out.m_82367_(b);
        }
        return out;
    }

    /** min(axis). */
    public double m_83288_(Direction.Axis axis) {
        if (boxes.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        AABB b = m_83215_();
        return axis.m_6150_(b.f_82288_, b.f_82289_, b.f_82290_);
    }

    /** max(axis). */
    public double m_83297_(Direction.Axis axis) {
        if (boxes.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        AABB b = m_83215_();
        return axis.m_6150_(b.f_82291_, b.f_82292_, b.f_82293_);
    }

    /** move. */
    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) {
            moved.add(b.m_82386_(x, y, z));
        }
        return new VoxelShape(moved);
    }

    /** optimize. */
    public VoxelShape m_83296_() {
        // Gives the same shape back, unlike Minecraft, which merges its boxes.
        return this;
    }

    /** forAllBoxes. */
    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.m_83161_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
        }
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
