/* Stand-in for Embers' IEmberCapability: a store of ember up to a capacity, which emitters add to and receivers take from. */
package com.rekindled.embers.api.power;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

public interface IEmberCapability extends INBTSerializable<CompoundTag> {
    double getEmber();

    double getEmberCapacity();

    void setEmber(double value);

    void setEmberCapacity(double value);

    /** Adds up to value; returns what was (or, with doAdd false, would be) added. */
    double addAmount(double value, boolean doAdd);

    /** Takes up to value; returns what was (or, with doRemove false, would be) taken. */
    double removeAmount(double value, boolean doRemove);

    boolean acceptsVolatile();

    void writeToNBT(CompoundTag tag);

    void onContentsChanged();
}
