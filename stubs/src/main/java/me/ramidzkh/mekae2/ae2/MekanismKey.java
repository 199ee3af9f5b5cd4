/* Stand-in for Applied Mekanistics' MekanismKey: an AE2 key for one Mekanism chemical (form 0 = gas). */
package me.ramidzkh.mekae2.ae2;

import javax.annotation.Nullable;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MekanismKey extends AEKey {
    public static final byte GAS = 0;
    public static final byte INFUSION = 1;
    public static final byte PIGMENT = 2;
    public static final byte SLURRY = 3;

    public static final AEKeyType TYPE = AEKeyType.register(
            new AEKeyType(new ResourceLocation("appmek", "chemical"), MekanismKey.class, 125, MekanismKey::fromTag));

    private final ChemicalStack<?> stack;

    private MekanismKey(ChemicalStack<?> stack) {
        this.stack = stack;
    }

    @Nullable
    public static MekanismKey of(ChemicalStack<?> stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Only gases are handled here. Applied Mekanistics also makes keys for infusion types,
        // pigments and slurries; this method rejects those with IllegalArgumentException, and
        // fromTag maps their forms to null.
        if (stack instanceof GasStack gas) {
            return new MekanismKey(new GasStack(gas, 1));
        }
        throw new IllegalArgumentException("Unsupported chemical stack " + stack);
    }

    @Nullable
    public static MekanismKey fromTag(CompoundTag tag) {
        if (tag.m_128445_("form") != GAS) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Gas gas = id == null ? null : MekanismAPI.gasRegistry().getValue(id);
        return gas == null || gas.isEmptyType() ? null : new MekanismKey(new GasStack(gas, 1));
    }

    /** The chemical stack of this key, with amount 1. */
    public ChemicalStack<?> getStack() {
        return stack;
    }

    public byte getForm() {
        return stack instanceof GasStack ? GAS : -1;
    }

    public ChemicalStack<?> withAmount(long amount) {
        return new GasStack((GasStack) stack, amount);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public ResourceLocation getId() {
        return stack.getTypeRegistryName();
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128344_("form", getForm());
        tag.m_128359_("id", String.valueOf(getId()));
        return tag;
    }

    @Override
    public Component getDisplayName() {
        return stack.getTextComponent();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MekanismKey other && other.getForm() == getForm() && other.stack.getType() == stack.getType();
    }

    @Override
    public int hashCode() {
        return getForm() * 31 + System.identityHashCode(stack.getType());
    }

    @Override
    public String toString() {
        return "MekanismKey[" + getId() + "]";
    }
}
