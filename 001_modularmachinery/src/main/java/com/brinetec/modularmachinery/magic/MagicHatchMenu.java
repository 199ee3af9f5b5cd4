/*
 * Builds the hatch screen's container: 27 main-inventory slots, 9 hotbar slots, then one orb slot
 * only when the hatch's orb handler has slots, plus 24 data words mirrored from the hatch. The
 * hatch words are refreshed before each superclass sync, so the data carries the current six
 * values. On the other side the same ContainerData writes into the hatch's words, where value()
 * decodes them.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.menu.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public final class MagicHatchMenu extends AbstractContainerMenu {
    public final MagicHatchBlockEntity hatch;

    public MagicHatchMenu(int id,Inventory inventory,MagicHatchBlockEntity hatch) {
        super(ModMenus.MAGIC_HATCH.get(),id);this.hatch=hatch;hatch.refreshMenuData();
        // Menu slots 0 to 26 map to inventory indexes 9 to 35, and menu slots 27 to 35 map to
        // indexes 0 to 8; the ranges in m_7648_ rely on this layout.
        for(int row=0;row<3;row++) for(int col=0;col<9;col++) m_38897_(new Slot(inventory,col+row*9+9,8+col*18,84+row*18));
        for(int col=0;col<9;col++) m_38897_(new Slot(inventory,col,8+col*18,142));
        if(hatch.orbs().getSlots()>0) m_38897_(new SlotItemHandler(hatch.orbs(),0,80,49));
        m_38884_(new ContainerData(){
            @Override public int m_6499_() { return 24; }
            @Override public int m_6413_(int index) { return hatch.menuWord(index); }
            @Override public void m_8050_(int index,int value) { hatch.menuWord(index,value); }
        });
    }

    /**
     * Reads a block position from the buffer and casts the block entity found there in the
     * player's level.
     */
    public MagicHatchMenu(int id,Inventory inventory,FriendlyByteBuf buf) { this(id,inventory,(MagicHatchBlockEntity)inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_())); }

    /**
     * Refreshes the words before the superclass call so it sees this tick's values.
     */
    @Override public void m_38946_() { hatch.refreshMenuData(); super.m_38946_(); }

    @Override public boolean m_6875_(Player player) { return !hatch.m_58901_()&&player.m_9236_()==hatch.m_58904_()&&player.m_20238_(hatch.m_58899_().m_252807_())<=64.0; }

    @Override public ItemStack m_7648_(Player player,int index) {
        if(index<0||index>=f_38839_.size()) return ItemStack.f_41583_;
        Slot slot=f_38839_.get(index);
        if(!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack=slot.m_7993_();
        ItemStack original=stack.m_41777_();
        boolean moved;
        // From the orb slot, index 36, the stack goes back to player slots 0 to 35. From a player
        // slot the orb slot is tried first; failing that, main inventory and hotbar trade places,
        // so slot 5 goes to 27 to 35 and slot 30 goes to 0 to 26.
        if(index>=36) moved=m_38903_(stack,0,36,true);
        else moved=f_38839_.size()>36&&m_38903_(stack,36,f_38839_.size(),false);
        if(!moved&&index<36) moved=index<27?m_38903_(stack,27,36,false):m_38903_(stack,0,27,false);
        if(!moved) return ItemStack.f_41583_;
        if(stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);else slot.m_6654_();
        slot.m_142406_(player,stack);
        // Returns the copy taken before the move; an empty stack means nothing moved.
        return original;
    }
}
