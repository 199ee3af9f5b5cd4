/* Stand-in for Minecraft's CreativeModeTab: a creative inventory tab and the items it shows. */
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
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
}
