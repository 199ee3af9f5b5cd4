/* Stand-in for Mekanism's ChemicalStack: a chemical type with a long amount. */
package mekanism.api.chemical;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class ChemicalStack<CHEMICAL extends Chemical<CHEMICAL>> {
    private final CHEMICAL type;
    private long amount;

    protected ChemicalStack(CHEMICAL type, long amount) {
        this.type = type;
        this.amount = amount;
    }

    public CHEMICAL getType() {
        return isEmpty() ? emptyType() : type;
    }

    protected CHEMICAL getRaw() {
        return type;
    }

    protected abstract CHEMICAL emptyType();

    protected abstract String nbtKey();

    public abstract ChemicalStack<CHEMICAL> copy();

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void grow(long amount) {
        this.amount += amount;
    }

    public void shrink(long amount) {
        this.amount -= amount;
    }

    public boolean isEmpty() {
        return type == null || type.isEmptyType() || amount <= 0;
    }

    public boolean isTypeEqual(ChemicalStack<CHEMICAL> other) {
        return other != null && getType() == other.getType();
    }

    public boolean isTypeEqual(CHEMICAL other) {
        return getType() == other;
    }

    @Nullable
    public ResourceLocation getTypeRegistryName() {
        return getType().getRegistryName();
    }

    public Component getTextComponent() {
        return getType().getTextComponent();
    }

    public int getChemicalTint() {
        return getType().getTint();
    }

    public CompoundTag write(CompoundTag nbt) {
        ResourceLocation id = getTypeRegistryName();
        nbt.m_128359_(nbtKey(), String.valueOf(id));
        nbt.m_128356_("amount", getAmount());
        return nbt;
    }

    public void writeToPacket(FriendlyByteBuf buffer) {
        ResourceLocation id = getTypeRegistryName();
        buffer.m_130070_(id == null ? "mekanism:empty" : id.toString());
        buffer.writeLong(getAmount());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChemicalStack<?> other && other.getType() == getType() && other.getAmount() == getAmount();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(getType()) * 31 + Long.hashCode(getAmount());
    }

    @Override
    public String toString() {
        return "[" + getType() + ", " + getAmount() + "]";
    }
}
