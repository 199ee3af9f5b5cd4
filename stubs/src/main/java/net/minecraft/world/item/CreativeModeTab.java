/* Stand-in for Minecraft's CreativeModeTab: a creative inventory tab and the items it shows. */
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    /** Forge's builder() (a Forge patch, so it has no SRG name). */
    public static Builder builder() {
        return new Builder();
    }

    /** getDisplayName. */
    public Component m_40786_() {
        return displayName;
    }

    /** getIconItem. */
    public ItemStack m_40787_() {
        return iconGenerator.get();
    }

    /**
     * buildContents: runs the tab's generator. As in the game, a stack must have count 1 and the same
     * item with the same tag may not be given twice.
     */
    public void m_269498_(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> {
            if (stack.m_41613_() != 1) {
                throw new IllegalArgumentException("The stack count must be 1");
            }
            for (ItemStack seen : items) {
                if (ItemStack.m_150942_(seen, stack)) {
                    throw new IllegalStateException("Accidentally adding the same item stack twice "
                            + stack.m_41778_() + " to a Creative Mode Tab: " + displayName.getString());
                }
            }
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) {
                items.add(stack);
            }
        });
        displayItems = Collections.unmodifiableList(items);
    }

    /** getDisplayItems: what the last buildContents gave (empty before). */
    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    /** The context a tab's items are built in (the game's enabled features, permissions, lookups). */
    public static final class ItemDisplayParameters {
    }

    /** Gives a tab's items to an Output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept. */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    /** Receives the items a tab shows. */
    public interface Output {
        /** accept. */
        void m_246342_(ItemStack stack, TabVisibility visibility);

        /** accept an item. */
        default void m_246326_(ItemLike item) {
            m_246342_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        /** title. */
        public Builder m_257941_(Component title) {
            this.displayName = title;
            return this;
        }

        /** icon. */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        /** displayItems. */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        /** build. */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
