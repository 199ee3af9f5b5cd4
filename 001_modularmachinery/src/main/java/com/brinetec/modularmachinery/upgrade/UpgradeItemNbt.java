/*
 * The data an upgrade item carries into the bus: a copy of the item stack's NBT tag (an empty tag
 * when it has none). Dynamic upgrade types keep it per item; scripts read it as the item data.
 */
package com.brinetec.modularmachinery.upgrade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class UpgradeItemNbt {
    private UpgradeItemNbt() {}

    public static CompoundTag read(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_() || stack.m_41783_() == null) return new CompoundTag();
        return stack.m_41783_().m_6426_();
    }
}
