/*
 * Wraps another ContainerData and sends each selected int as two synced slots. It keeps per-slot
 * merge state so that halves arriving separately rebuild the value.
 */
package com.brinetec.modularmachinery.menu;

import net.minecraft.world.inventory.ContainerData;

/**
 * Exposes selected ints as two 16-bit ContainerData lanes: the low half at the int's own index and the
 * high half in an extra slot appended after the logical slots. Each received half is merged back into
 * the full int before it is handed to the underlying data.
 */
final class IntContainerData implements ContainerData {
    private final ContainerData logical;
    private final int[] indices;
    /**
     * The last assembled value for each selected slot, so one half's update keeps the other half.
     */
    private final int[] received;

    IntContainerData(ContainerData logical, int... indices) {
        this.logical = logical;
        this.indices = indices.clone();
        received = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Each selected index must lie inside the logical count and appear once. Otherwise
            // construction throws IllegalArgumentException.
            if (indices[i] < 0 || indices[i] >= logical.m_6499_()) throw new IllegalArgumentException("Invalid int slot");
            for (int j = 0; j < i; j++) if (indices[j] == indices[i]) throw new IllegalArgumentException("Duplicate int slot");
        }
    }

    @Override
    public int m_6413_(int index) {
        // Extra slot count + i maps to indices[i]. With count 2 and indices {1}, an id of 70000
        // reads as 1 at slot 2 and 4464 at slot 1.
        if (index >= logical.m_6499_()) return (logical.m_6413_(indices[index - logical.m_6499_()]) >>> 16) & 0xFFFF;
        for (int selected : indices) if (selected == index) return logical.m_6413_(index) & 0xFFFF;
        // Unselected slots pass through unchanged.
        return logical.m_6413_(index);
    }

    @Override
    public void m_8050_(int index, int value) {
        for (int i = 0; i < indices.length; i++) {
            if (index == indices[i] || index == logical.m_6499_() + i) {
                // A low-half update replaces bits 0–15, and a high-half update replaces bits
                // 16–31. Receiving 4464 then 1 forwards 4464 first, then 70000.
                received[i] = index == indices[i] ? (received[i] & 0xFFFF0000) | (value & 0xFFFF)
                        : (received[i] & 0x0000FFFF) | ((value & 0xFFFF) << 16);
                logical.m_8050_(indices[i], received[i]);
                return;
            }
        }
        // Writes to unselected slots are forwarded as received.
        logical.m_8050_(index, value);
    }

    @Override
    public int m_6499_() { return logical.m_6499_() + indices.length; }
}
