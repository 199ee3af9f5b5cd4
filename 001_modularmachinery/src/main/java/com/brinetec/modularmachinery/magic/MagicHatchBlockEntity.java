/*
 * Holds the state of one magic hatch block and hands family-specific work (ticking, capabilities,
 * extra save keys) to a MagicBackend chosen from the block's MagicFamily. The server computes six
 * display values through value(), packs each double into four 16-bit words for the menu, and
 * writes the values into the update tag. handleUpdateTag rebuilds those words on the receiving
 * side, and decode reads them back. The words array, stored, clientBound and clientOrbCapacity are
 * shared between these paths, so value, boundOrb and orbCapacity answer from these cached copies
 * whenever f_58857_ is null or f_46443_ is set.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.compat.magic.AuraBackend;
import com.brinetec.modularmachinery.compat.magic.BloodMagicBackend;
import com.brinetec.modularmachinery.compat.magic.BotaniaBackend;
import com.brinetec.modularmachinery.compat.magic.EmberBackend;
import com.brinetec.modularmachinery.compat.magic.PneumaticBackend;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class MagicHatchBlockEntity extends BlockEntity implements MenuProvider {
    private final MagicFamily family;
    private final boolean input;
    private final int manaCapacity;
    private int stored;
    /**
     * Starts true so the first eligible serverTick sends an update; every changed() call sets it
     * again and serverTick clears it when it sends.
     */
    private boolean displayDirty=true;
    private MagicBackend backend;
    private final ItemStackHandler orbs;
    private LazyOptional<IItemHandler> itemCapability;
    // six doubles, each split into four 16-bit words for menu syncing
    private final int[] words=new int[24];
    private boolean clientBound;
    private int clientOrbCapacity;
    @Nullable private Integer machineColor;

    @Nullable public Integer machineColor() { return machineColor; }

    public void setMachineColor(@Nullable Integer color) {
        // Objects.equals handles null on both sides, so clearing an already cleared colour does
        // nothing. A real change is marked and, when f_46443_ is false, pushed through m_7260_ at
        // once instead of waiting for the fifth-tick check in serverTick.
        if(Objects.equals(machineColor,color)) return;
        machineColor=color;
        changed();
        if(f_58857_!=null&&!f_58857_.f_46443_) f_58857_.m_7260_(f_58858_,m_58900_(),m_58900_(),2);
    }

    public MagicHatchBlockEntity(BlockPos pos, BlockState state) {
        super(MagicBlocks.TYPE.get(),pos,state);
        MagicHatchBlock block=(MagicHatchBlock)state.m_60734_();
        family=block.family; input=block.input; manaCapacity=MagicConfig.manaCapacity();
        // Only LIFEESSENCE hatches get an orb slot; every other family gets a handler with zero
        // slots, which MagicHatchMenu checks before adding a slot. The handler is built before
        // backend is assigned, so isItemValid has to tolerate a null backend.
        orbs=new ItemStackHandler(family==MagicFamily.LIFEESSENCE?1:0){
            @Override public int getSlotLimit(int slot) { return 1; }
            @Override public boolean isItemValid(int slot,ItemStack stack) { return backend!=null&&backend.acceptsOrb(stack); }
            @Override protected void onContentsChanged(int slot) { changed(); }
        };
        // LIFEESSENCE and WILL share the BloodMagicBackend type, but each hatch gets its own
        // instance.
        backend=switch(family){
            case MANA -> new BotaniaBackend(this);
            case AURA -> new AuraBackend(this);
            case LIFEESSENCE,WILL -> new BloodMagicBackend(this);
            case AIR -> new PneumaticBackend(this);
            case EMBER -> new EmberBackend(this);
        };
        itemCapability=LazyOptional.of(() -> orbs);
    }

    public MagicFamily family() { return family; }

    public boolean input() { return input; }

    public MagicBackend backend() { return backend; }

    public ItemStackHandler orbs() { return orbs; }

    public int manaCapacity() { return manaCapacity; }

    public int stored() { return stored; }

    public void stored(int amount) {
        // Clamps to zero below, and to manaCapacity above only for MANA. With a capacity of 1000,
        // an amount of 1500 stores 1000 and -5 stores 0. Only a real change marks the entity
        // changed.
        int next=Math.max(0,Math.min(family==MagicFamily.MANA?manaCapacity:Integer.MAX_VALUE,amount));
        if(next!=stored){stored=next;changed();}
    }

    /**
     * Every state change goes through here so displayDirty is raised together with m_6596_,
     * letting serverTick send the new values.
     */
    public void changed() { m_6596_(); displayDirty=true; }

    public void clientTick() { if(f_58857_!=null&&f_58857_.f_46443_&&!m_58901_()) backend.clientTick(); }

    public void serverTick() {
        if(f_58857_==null||f_58857_.f_46443_||m_58901_()) return;
        backend.tick();
        // Updates are sent only on ticks where m_46467_() is a multiple of 5. AURA and WILL
        // hatches send on every such tick regardless of displayDirty.
        if(f_58857_.m_46467_()%5==0L&&(displayDirty||family==MagicFamily.AURA||family==MagicFamily.WILL)){displayDirty=false;f_58857_.m_7260_(f_58858_,m_58900_(),m_58900_(),2);}
    }

    /**
     * Indexes 0 to 4 are the amounts of the backend's variants in order, giving 0.0 past the end
     * or when access returns null; index 5 is a capacity. AIR instead maps 0 to 5 to air,
     * pressure, volume, critical pressure, danger pressure and floor(volume × danger pressure).
     */
    public double value(int index) {
        if(f_58857_==null||f_58857_.f_46443_) return decode(index);
        if(family==MagicFamily.AIR){
            PneumaticBackend air=(PneumaticBackend)backend;
            return switch(index){case 0 -> air.air();case 1 -> air.pressure();case 2 -> air.volume();case 3 -> air.criticalPressure();case 4 -> air.dangerPressure();case 5 -> Math.floor(air.volume()*air.dangerPressure());default -> 0.0;};
        }
        if(family==MagicFamily.EMBER&&index==5) return ((EmberBackend)backend).capacity();
        // A LIFEESSENCE input hatch reports a tenth of the orb capacity by integer division, so
        // 25005 gives 2500. MANA reports manaCapacity, WILL a fixed 100, and AURA, the only family
        // left, 1000000.
        if(index==5) return family==MagicFamily.MANA?manaCapacity:family==MagicFamily.LIFEESSENCE?(input?backend.orbCapacity()/10:backend.orbCapacity()):family==MagicFamily.WILL?100.0:1000000.0;
        String[] variants=backend.variants();
        if(index>=variants.length) return 0.0;
        MagicPort.Access access=backend.access(variants[index]);return access==null?0.0:access.amount();
    }

    public void refreshMenuData() {
        if(f_58857_==null||f_58857_.f_46443_) return;
        // Each raw 64-bit pattern is split low word first, so words[i*4] holds bits 0 to 15 and
        // words[i*4+3] holds bits 48 to 63. For example, 1.0, whose bits are 0x3FF0000000000000,
        // becomes 0, 0, 0, 0x3FF0.
        for(int i=0;i<6;i++){long bits=Double.doubleToRawLongBits(value(i));for(int j=0;j<4;j++) words[i*4+j]=(int)(bits>>>(j*16))&0xffff;}
    }

    public int menuWord(int index) { return words[index]; }

    /**
     * Masks to 16 bits to match what refreshMenuData writes, since any int can arrive here.
     */
    public void menuWord(int index,int value) { words[index]=value&0xffff; }

    private double decode(int index) {
        // Reassembles the four words low word first, the inverse of refreshMenuData, and turns a
        // NaN or infinite result into 0.0.
        int at=index*4;long bits=0;for(int i=0;i<4;i++) bits|=(words[at+i]&0xffffL)<<(i*16);
        double value=Double.longBitsToDouble(bits);return Double.isFinite(value)?value:0.0;
    }

    public boolean boundOrb() { return f_58857_==null||f_58857_.f_46443_?clientBound:backend.boundOrb(); }

    public int orbCapacity() { return f_58857_==null||f_58857_.f_46443_?clientOrbCapacity:backend.orbCapacity(); }

    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }

    @Override public AbstractContainerMenu m_7208_(int id,Inventory inventory,Player player) { return new MagicHatchMenu(id,inventory,this); }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability,@Nullable Direction side) {
        // The orb handler is offered on every side, but only by LIFEESSENCE hatches. Any other
        // capability goes to the backend first, and a null answer from it falls back to the
        // superclass.
        if(capability==ForgeCapabilities.ITEM_HANDLER&&family==MagicFamily.LIFEESSENCE) return itemCapability.cast();
        LazyOptional<?> optional=backend.capability(capability);
        return optional==null?super.getCapability(capability,side):optional.cast();
    }

    @Override public void invalidateCaps() { super.invalidateCaps(); itemCapability.invalidate(); backend.invalidate(); }

    /**
     * Builds a fresh LazyOptional around the same orbs handler, because the old one was
     * invalidated in invalidateCaps; then the backend revives its own.
     */
    @Override public void reviveCaps() { super.reviveCaps(); itemCapability=LazyOptional.of(() -> orbs); backend.revive(); }

    @Override public void onLoad() { super.onLoad(); backend.load(); }

    @Override public void m_7651_() { backend.unload(); super.m_7651_(); }

    @Override public void onChunkUnloaded() { backend.unload(); super.onChunkUnloaded(); }

    @Override protected void m_183515_(CompoundTag tag) {
        // The stored amount, the orb inventory and machineColor share one tag with whatever keys
        // backend.save writes.
        super.m_183515_(tag);tag.m_128405_("stored",stored);tag.m_128365_("orb",orbs.serializeNBT());
        backend.save(tag);
        if(machineColor!=null) tag.m_128405_("machineColor",machineColor);
    }

    @Override public void m_142466_(CompoundTag tag) {
        // Negative saved amounts become 0, and MANA amounts are cut to the manaCapacity read from
        // MagicConfig in the constructor, so a lowered capacity trims a loaded amount.
        super.m_142466_(tag);orbs.deserializeNBT(tag.m_128469_("orb"));stored=Math.max(0,tag.m_128451_("stored"));
        if(family==MagicFamily.MANA) stored=Math.min(stored,manaCapacity);
        machineColor=tag.m_128441_("machineColor")?tag.m_128451_("machineColor"):null;
        backend.read(tag);
    }

    @Override public CompoundTag m_5995_() {
        // The update tag carries the six computed values instead of raw state, plus the backend
        // keys, bound and orbCapacity, which handleUpdateTag turns back into the client caches.
        CompoundTag tag=new CompoundTag();for(int i=0;i<6;i++) tag.m_128347_("value"+i,value(i));
        backend.save(tag);tag.m_128379_("bound",backend.boundOrb());tag.m_128405_("orbCapacity",backend.orbCapacity());
        if(machineColor!=null) tag.m_128405_("machineColor",machineColor);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

    @Override public void handleUpdateTag(CompoundTag tag) {
        backend.read(tag);Integer previous=machineColor;machineColor=tag.m_128441_("machineColor")?tag.m_128451_("machineColor"):null;
        // Re-encodes the received values into words the same way refreshMenuData does, so value()
        // and the menu read them through decode. stored is then taken from value 0, clamped to the
        // int range.
        for(int i=0;i<6;i++){long bits=Double.doubleToRawLongBits(tag.m_128459_("value"+i));for(int j=0;j<4;j++) words[i*4+j]=(int)(bits>>>(j*16))&0xffff;}
        stored=(int)Math.max(0,Math.min(Integer.MAX_VALUE,decode(0)));clientBound=tag.m_128471_("bound");clientOrbCapacity=tag.m_128451_("orbCapacity");
        // Only a colour change triggers m_7260_ here.
        if(f_58857_!=null&&!Objects.equals(previous,machineColor)) f_58857_.m_7260_(f_58858_,m_58900_(),m_58900_(),2);
    }

    /**
     * A packet without a tag is ignored.
     */
    @Override public void onDataPacket(Connection connection,ClientboundBlockEntityDataPacket packet) { if(packet.m_131708_()!=null) handleUpdateTag(packet.m_131708_()); }

    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
