/* Stand-in for Minecraft's InventoryMenu: the menu of a player's own inventory (main slots, then hotbar). */
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only 36 slots, main rows then hotbar; Minecraft's menu also has crafting, result, armour
 * and offhand slots, and its stillValid returns true instead of checking the owner.
 */
public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS. */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    private static final int MAIN_END = 27;
    private static final int HOTBAR_END = 36;

    /** active: whether this is the server's copy. */
    public final boolean f_39840_;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39840_ = active;
        this.owner = owner;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return player == owner;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved = index < MAIN_END ? m_38903_(stack, MAIN_END, HOTBAR_END, false) : m_38903_(stack, 0, MAIN_END, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }
}
