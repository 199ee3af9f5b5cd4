/* Stand-in for Minecraft's Item: a kind of item, with its stack size, names and use hooks. */
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Item implements ItemLike {
    /** BY_BLOCK: each block's item, filled as block items are registered. */
    public static final Map<Block, Item> f_41373_ = new ConcurrentHashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final Item craftingRemainingItem;
    private final boolean fireResistant;
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.fireResistant = properties.fireResistant;
    }

    /** asItem. */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** byBlock. */
    public static Item m_41439_(Block block) {
        Items.bootstrap(); // the vanilla block items exist before the first lookup
        Item item = f_41373_.get(block);
        return item == null ? Items.f_41852_ : item;
    }

    /** getMaxStackSize. */
    public int m_41459_() {
        return maxStackSize;
    }

    /** Forge's stack-aware getMaxStackSize. */
    public int getMaxStackSize(ItemStack stack) {
        return m_41459_();
    }

    /** getMaxDamage. */
    public int m_41462_() {
        return maxDamage;
    }

    /** canBeDepleted. */
    public boolean m_41465_() {
        return maxDamage > 0;
    }

    /** getRarity. */
    public Rarity m_41460_(ItemStack stack) {
        return rarity;
    }

    /** isFireResistant. */
    public boolean m_41475_() {
        return fireResistant;
    }

    /** getCraftingRemainingItem. */
    public Item m_41469_() {
        return craftingRemainingItem;
    }

    /** getDescriptionId: "item.<namespace>.<path>" of the registry id. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescriptionId for a stack. */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getDescription. */
    public Component m_41466_() {
        return Component.m_237115_(m_5524_());
    }

    /** getName: the stack's default hover name. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** getDefaultInstance. */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** appendHoverText: subclasses add tooltip lines. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** useOn: using the item on a block. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** use: using the item in the air. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** Forge's onItemUseFirst: runs before the block is activated. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Forge's initCapabilities: the capabilities a new stack of this item carries, or null. */
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return null;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    /** Item settings given to the constructor. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        Item craftingRemainingItem;
        boolean fireResistant;

        public Properties() {
        }

        /** stacksTo. */
        public Properties m_41487_(int size) {
            if (maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            maxStackSize = size;
            return this;
        }

        /** durability: a damageable item stacks to one. */
        public Properties m_41503_(int durability) {
            maxDamage = durability;
            maxStackSize = 1;
            return this;
        }

        /** rarity. */
        public Properties m_41497_(Rarity value) {
            rarity = value;
            return this;
        }

        /** craftRemainder. */
        public Properties m_41495_(Item item) {
            craftingRemainingItem = item;
            return this;
        }

        /** fireResistant. */
        public Properties m_41486_() {
            fireResistant = true;
            return this;
        }
    }
}
