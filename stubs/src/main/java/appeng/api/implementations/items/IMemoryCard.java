/* Stand-in for AE2's IMemoryCard: an item that stores a named settings tag in its stack NBT. */
package appeng.api.implementations.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface IMemoryCard {
    String BLANK = "gui.ae2.Blank";

    /**
     * Default bodies here keep the name and data under Config and Data tags, while AE2 declares
     * these methods abstract.
     */
    default void setMemoryCardContents(ItemStack is, String settingsName, CompoundTag data) {
        CompoundTag tag = is.m_41784_();
        tag.m_128359_("Config", settingsName);
        tag.m_128365_("Data", data.m_6426_());
    }

    default String getSettingsName(ItemStack is) {
        CompoundTag tag = is.m_41783_();
        return tag != null && tag.m_128441_("Config") ? tag.m_128461_("Config") : BLANK;
    }

    default CompoundTag getData(ItemStack is) {
        CompoundTag tag = is.m_41783_();
        return tag != null && tag.m_128441_("Data") ? tag.m_128469_("Data").m_6426_() : new CompoundTag();
    }

    default void notifyUser(Player player, MemoryCardMessages msg) {
        player.m_5661_(Component.m_237115_(msg.translationKey()), true);
    }
}
