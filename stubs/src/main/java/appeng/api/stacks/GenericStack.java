/* Stand-in for AE2's GenericStack: a key with an amount; can be written to NBT and wrapped in an item. */
package appeng.api.stacks;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public record GenericStack(AEKey what, long amount) {
    /** Registry id of the item that carries a wrapped stack (a test registers an item under it). */
    public static final ResourceLocation WRAPPED_ITEM_ID = new ResourceLocation("ae2", "wrapped_generic_stack");

    public GenericStack {
        Objects.requireNonNull(what, "what");
    }

    public static CompoundTag writeTag(@Nullable GenericStack stack) {
        if (stack == null) {
            return new CompoundTag();
        }
        CompoundTag tag = stack.what.toTagGeneric();
        tag.m_128356_("#", stack.amount);
        return tag;
    }

    @Nullable
    public static GenericStack readTag(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return null;
        }
        AEKey key = AEKey.fromTagGeneric(tag);
        return key == null ? null : new GenericStack(key, tag.m_128454_("#"));
    }

    public static boolean isWrapped(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && WRAPPED_ITEM_ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    @Nullable
    public static GenericStack unwrapItemStack(ItemStack stack) {
        if (!isWrapped(stack) || stack.m_41783_() == null) {
            return null;
        }
        return readTag(stack.m_41783_());
    }

    /** Wraps a non-item stack into the registered wrapper item. */
    public static ItemStack wrapInItemStack(GenericStack stack) {
        Item wrapper = ForgeRegistries.ITEMS.getValue(WRAPPED_ITEM_ID);
        if (wrapper == null) {
            throw new IllegalStateException("No item registered as " + WRAPPED_ITEM_ID);
        }
        ItemStack out = new ItemStack(wrapper, 1);
        out.m_41751_(writeTag(stack));
        return out;
    }

    /** Reads a wrapped stack, or the item stack itself as an item key with its count. */
    @Nullable
    public static GenericStack fromItemStack(ItemStack stack) {
        GenericStack wrapped = unwrapItemStack(stack);
        if (wrapped != null) {
            return wrapped;
        }
        AEItemKey key = AEItemKey.of(stack);
        return key == null ? null : new GenericStack(key, stack.m_41613_());
    }

    public static long sum(GenericStack... stacks) {
        long total = 0;
        for (GenericStack stack : stacks) {
            total += stack.amount;
        }
        return total;
    }
}
