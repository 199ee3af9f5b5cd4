/* Stand-in for Minecraft's LivingEntity: an entity with hands and equipment. */
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }

    /** getItemBySlot. */
    public abstract ItemStack m_6844_(EquipmentSlot slot);

    /** setItemSlot. */
    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    /** getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        // A null hand reads the off hand here, whereas the game's LivingEntity throws
        // IllegalArgumentException for an invalid hand.
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand. */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        // A null hand writes the off hand here, whereas the game's LivingEntity throws
        // IllegalArgumentException.
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }
}
