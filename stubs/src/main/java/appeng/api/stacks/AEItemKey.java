/* Stand-in for AE2's AEItemKey: an item plus its NBT tag, compared by value. */
package appeng.api.stacks;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEItemKey extends AEKey {
    public static final AEKeyType TYPE = AEKeyType.register(
            new AEKeyType(new ResourceLocation("ae2", "i"), AEItemKey.class, 1, AEItemKey::fromTag));

    private final Item item;
    @Nullable
    private final CompoundTag tag;

    private AEItemKey(Item item, @Nullable CompoundTag tag) {
        this.item = item;
        this.tag = tag == null ? null : tag.m_6426_();
    }

    @Nullable
    public static AEItemKey of(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        return new AEItemKey(stack.m_41720_(), stack.m_41783_());
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(item.m_5456_(), null);
    }

    public static AEItemKey of(ItemLike item, @Nullable CompoundTag tag) {
        return new AEItemKey(item.m_5456_(), tag);
    }

    @Nullable
    public static AEItemKey fromTag(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return null;
        }
        return new AEItemKey(item, tag.m_128441_("tag") ? tag.m_128469_("tag") : null);
    }

    public Item getItem() {
        return item;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag == null ? null : tag.m_6426_();
    }

    public boolean hasTag() {
        return tag != null;
    }

    public boolean matches(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() == item
                && Objects.equals(tag, stack.m_41783_());
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        if (count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) {
            stack.m_41751_(tag.m_6426_());
        }
        return stack;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public ResourceLocation getId() {
        return ForgeRegistries.ITEMS.getKey(item);
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();
        ResourceLocation id = getId();
        out.m_128359_("id", String.valueOf(id));
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    @Override
    public Component getDisplayName() {
        return toStack().m_41786_();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey other && other.item == item && Objects.equals(other.tag, tag);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(item) * 31 + Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return getId() + (tag == null ? "" : String.valueOf(tag));
    }
}
