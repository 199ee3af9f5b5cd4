/* Stand-in for Minecraft's ItemEntity: an item stack lying in the level. */
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        // Only the position is set. Minecraft's constructor also gives the item a small random
        // initial motion.
        m_6034_(x, y, z);
        this.item = item;
    }

    /** getItem. */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem. */
    public void m_32045_(ItemStack item) {
        this.item = item;
    }

    @Override
    public Component m_7755_() {
        return item.m_41786_();
    }
}
