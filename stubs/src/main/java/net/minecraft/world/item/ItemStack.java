/* Stand-in for Minecraft's ItemStack: an item with a count and an NBT tag. */
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import java.util.Objects;

public final class ItemStack extends CapabilityProvider<ItemStack> {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;
    private CompoundTag capNBT;
    private ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, null);
    }

    /** Forge's constructor with the capabilities' saved data. */
    public ItemStack(ItemLike item, int count, CompoundTag capNBT) {
        super(ItemStack.class);
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        this.capNBT = capNBT;
    }

    /** of: reads {id, Count, tag} as written by save; an unknown id gives EMPTY. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("id"));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, nbt.m_128445_("Count"),
                nbt.m_128425_("ForgeCaps", 10) ? nbt.m_128469_("ForgeCaps") : null);
        if (nbt.m_128425_("tag", 10)) {
            stack.tag = nbt.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    /** save: writes {id, Count, tag} into the given tag and returns it. */
    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            nbt.m_128365_("tag", tag.m_6426_());
        }
        if (capNBT != null && !capNBT.m_128456_()) {
            nbt.m_128365_("ForgeCaps", capNBT.m_6426_());
        }
        return nbt;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: AIR for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is: holds this item. */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is: holds an item of this tag. */
    @SuppressWarnings("unchecked")
    public boolean m_204117_(TagKey<Item> tagKey) {
        return ((ForgeRegistry<Item>) ForgeRegistries.ITEMS).isInTag(tagKey, m_41720_());
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount. */
    public void m_41764_(int value) {
        if (this != f_41583_) {
            count = value;
        }
    }

    /** grow. */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink. */
    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** split: takes up to amount off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** getMaxStackSize. */
    public int m_41741_() {
        return m_41720_().getMaxStackSize(this);
    }

    /** isStackable. */
    public boolean m_41753_() {
        return m_41741_() > 1;
    }

    /** copy. */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count, capNBT == null ? null : capNBT.m_6426_());
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    /** copyWithCount. */
    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(newCount);
        return copy;
    }

    /** hasTag. */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag (may be null). */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) {
            m_41751_(new CompoundTag());
        }
        return tag;
    }

    /** setTag. */
    public void m_41751_(CompoundTag value) {
        tag = value;
    }

    /** getTagElement (may be null). */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** getOrCreateTagElement. */
    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) {
            root.m_128365_(key, new CompoundTag());
        }
        return root.m_128469_(key);
    }

    /** removeTagKey. */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) {
                tag = null;
            }
        }
    }

    /** getHoverName: the custom display.Name if set, else the item's name. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                Component custom = Component.Serializer.m_130701_(display.m_128461_("Name"));
                if (custom != null) {
                    return custom;
                }
            } catch (RuntimeException ignored) {
                // A malformed name falls back to the item's own name, as in the game.
            }
        }
        return m_41720_().m_7626_(this);
    }

    /** getDescriptionId. */
    public String m_41778_() {
        return m_41720_().m_5671_(this);
    }

    /** isSameItem. */
    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    /** isSameItemSameTags: same item and equal tags (counts may differ). */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) {
            return false;
        }
        return a.m_41619_() && b.m_41619_() || tagsEqual(a, b);
    }

    /** matches: same item, count and tags. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    private static boolean tagsEqual(ItemStack a, ItemStack b) {
        return Objects.equals(a.tag, b.tag) && Objects.equals(a.capNBT, b.capNBT);
    }

    /** Forge's capabilities of this stack, made by its item's initCapabilities. */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (m_41619_()) {
            return LazyOptional.empty();
        }
        if (!capabilitiesMade) {
            capabilitiesMade = true;
            capabilities = item.initCapabilities(this, capNBT);
        }
        return capabilities == null ? LazyOptional.empty() : capabilities.getCapability(cap, side);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
