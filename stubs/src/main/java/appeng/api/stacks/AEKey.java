/* Stand-in for AE2's AEKey: an immutable, value-compared identity of something storable (no amount). */
package appeng.api.stacks;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    private static final String TYPE_FIELD = "#c";

    public abstract AEKeyType getType();

    /** The registry id of the keyed thing. */
    public abstract ResourceLocation getId();

    public abstract CompoundTag toTag();

    public abstract Component getDisplayName();

    public final CompoundTag toTagGeneric() {
        CompoundTag tag = toTag();
        tag.m_128359_(TYPE_FIELD, getType().getId().toString());
        return tag;
    }

    @Nullable
    public static AEKey fromTagGeneric(CompoundTag tag) {
        if (tag == null || !tag.m_128441_(TYPE_FIELD)) {
            return null;
        }
        ResourceLocation typeId = ResourceLocation.m_135820_(tag.m_128461_(TYPE_FIELD));
        AEKeyType type = typeId == null ? null : AEKeyType.fromId(typeId);
        if (type == null) {
            return null;
        }
        try {
            return type.loadKeyFromTag(tag);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public final int getAmountPerOperation() {
        return getType().getAmountPerOperation();
    }

    public final boolean matches(@Nullable GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();
}
