/* Stand-in for Blood Magic's Binding: the owner (id and name) an item is bound to. */
package wayoftime.bloodmagic.core.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class Binding {
    private final UUID uuid;
    private final String name;

    public Binding(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getOwnerId() {
        return uuid;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", uuid);
        tag.m_128359_("name", name);
        return tag;
    }

    public static Binding fromTag(CompoundTag tag) {
        return new Binding(tag.m_128342_("id"), tag.m_128461_("name"));
    }
}
