/* Stand-in for Mekanism's GasStack: a gas with a long amount, readable from NBT and packets. */
package mekanism.api.chemical.gas;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class GasStack extends ChemicalStack<Gas> {
    public static final GasStack EMPTY = new GasStack(MekanismAPI.EMPTY_GAS, 0);

    public GasStack(Gas gas, long amount) {
        super(gas, amount);
    }

    public GasStack(GasStack stack, long amount) {
        this(stack.getType(), amount);
    }

    public static GasStack readFromNBT(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128441_("gasName")) {
            return EMPTY;
        }
        ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("gasName"));
        Gas gas = id == null ? MekanismAPI.EMPTY_GAS : MekanismAPI.gasRegistry().getValue(id);
        long amount = nbt.m_128454_("amount");
        return gas == null || gas.isEmptyType() || amount <= 0 ? EMPTY : new GasStack(gas, amount);
    }

    public static GasStack readFromPacket(FriendlyByteBuf buf) {
        ResourceLocation id = ResourceLocation.m_135820_(buf.m_130277_());
        long amount = buf.readLong();
        Gas gas = id == null ? MekanismAPI.EMPTY_GAS : MekanismAPI.gasRegistry().getValue(id);
        return gas == null || gas.isEmptyType() ? EMPTY : new GasStack(gas, amount);
    }

    @Override
    protected Gas emptyType() {
        return MekanismAPI.EMPTY_GAS;
    }

    @Override
    protected String nbtKey() {
        return "gasName";
    }

    @Override
    public GasStack copy() {
        return isEmpty() ? EMPTY : new GasStack(getType(), getAmount());
    }
}
