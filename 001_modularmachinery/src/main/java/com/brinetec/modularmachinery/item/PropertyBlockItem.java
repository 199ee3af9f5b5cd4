/*
 * Lets several items share one block, each standing for a single value of an EnumProperty. Placing
 * the item sets that value on the placed state, and the item supplies its own translation key as
 * its description id. A static registry, VARIANTS, maps each block to its variant items: m_6192_
 * adds an item, and removeFromBlockToItemMap drops it and removes the block's entry once its list
 * is empty. stackForState reads the registry back to find the item whose value matches a given
 * state. Every access to VARIANTS is synchronized on the map itself.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.block.HatchTier;
import com.brinetec.modularmachinery.block.MachineHatchBlock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block item for one value of an EnumProperty on a shared block: it has its own display name and
 * places the block with that value set. Several such items can belong to the same block; they are
 * tracked per block so the matching item can be resolved from a block state.
 */
public class PropertyBlockItem extends BlockItem {
    /**
     * Keyed by block identity rather than equals; each list keeps the order in which m_6192_
     * registered its items, and stackForState returns the first match in that order.
     */
    private static final Map<Block, List<PropertyBlockItem>> VARIANTS = new IdentityHashMap<>();
    private final String descriptionId;
    private final EnumProperty<?> property;
    private final Comparable<?> value;

    /**
     * The generic bound ties value to the property's own enum type at construction; the fields
     * then store both as wildcards, which is why applyVariant needs raw casts.
     */
    public <T extends Enum<T> & StringRepresentable> PropertyBlockItem(
            Block block, EnumProperty<T> property, T value, String descriptionId, Properties properties) {
        super(block, properties);
        this.descriptionId = descriptionId;
        this.property = property;
        this.value = value;
    }

    /** This variant item's unique translation key. */
    public String translationKey() {
        return descriptionId;
    }

    /**
     * Returns the stored enum constant, the same object compared against state values in
     * stackForState.
     */
    public Comparable<?> variantValue() {
        return value;
    }

    @Override
    public void m_6192_(Map<Block, Item> map, Item item) {
        // The superclass mapping is kept, then this item is added to its block's variant list; the
        // contains check stops a second call from adding a duplicate.
        super.m_6192_(map, item);
        synchronized (VARIANTS) {
            List<PropertyBlockItem> variants = VARIANTS.computeIfAbsent(m_40614_(), b -> new ArrayList<>());
            if (!variants.contains(this)) variants.add(this);
        }
    }

    @Override
    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) {
        super.removeFromBlockToItemMap(map, item);
        synchronized (VARIANTS) {
            List<PropertyBlockItem> variants = VARIANTS.get(m_40614_());
            // Nothing registered for this block means there is nothing to remove.
            if (variants == null) return;
            variants.remove(this);
            // Dropping the empty list matters: stackForState treats any present list, even an
            // empty one, as having variants, and would return f_41583_ instead of falling back to
            // the block's own item.
            if (variants.isEmpty()) VARIANTS.remove(m_40614_());
        }
    }

    /**
     * The item whose variant value matches the given block state. Returns ItemStack.EMPTY when the block
     * has variants but none matches; blocks without variants fall back to their own item.
     */
    public static ItemStack stackForState(@Nullable BlockState state) {
        // A null state, or one for which m_60795_ is true, gives f_41583_ without looking at the
        // registry.
        if (state == null || state.m_60795_()) return ItemStack.f_41583_;
        synchronized (VARIANTS) {
            List<PropertyBlockItem> variants = VARIANTS.get(state.m_60734_());
            if (variants != null) {
                for (PropertyBlockItem variant : variants) {
                    // A variant counts only if the state carries its property and the value there
                    // equals the variant's; for example, a state holding value X matches the
                    // variant built with X and skips one built with Y.
                    if (state.m_61138_(variant.property)
                            && state.m_61143_(variant.property).equals(variant.value)) {
                        return new ItemStack(variant);
                    }
                }
                // The block has variants but none matched, so no item is returned rather than a
                // mismatched one.
                return ItemStack.f_41583_;
            }
        }
        // No registered variants: the block's own item stands in.
        Item blockItem = state.m_60734_().m_5456_();
        // If the block's m_5456_ item is Items.f_41852_, f_41583_ is returned rather than a stack
        // of that item.
        return blockItem == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(blockItem);
    }

    @Override
    public String m_5524_() {
        // Overriding this gives each variant its own key, since the items share one block.
        return descriptionId;
    }

    @Override
    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = super.m_5965_(context);
        // A null state from the superclass is passed through as null; otherwise the variant value
        // is set on the state before it is placed.
        return state == null ? null : applyVariant(state);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Capacity and wireless lines are added only when the value is a HatchTier and the block
        // is a MachineHatchBlock; other variants get just the superclass tooltip.
        if (value instanceof HatchTier tier && m_40614_() instanceof MachineHatchBlock hatch) {
            tooltip.add(MachineHatchBlock.capacityComponent(hatch.kind(), tier).m_6881_().m_130940_(ChatFormatting.GRAY));
            if (hatch.kind().isWirelessEnergy()) {
                tooltip.add(Component.m_237115_(hatch.kind().isInput()
                        ? "tooltip.modular_machinery_reborn.wireless_input"
                        : "tooltip.modular_machinery_reborn.wireless_output")
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private BlockState applyVariant(BlockState state) {
        // A state lacking this property is returned unchanged rather than having a property set
        // that it does not have.
        if (!state.m_61138_(property)) {
            return state;
        }
        // Raw casts are needed because property and value are stored as wildcards; the
        // constructor's bound ensures value belongs to property's enum type.
        return (BlockState) state.m_61124_((Property) property, (Comparable) value);
    }
}
