/* Stand-in for Minecraft's ListTag: a list of tags that all have one type. */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends AbstractList directly, whereas Minecraft's ListTag extends CollectionTag, which also
 * offers addTag and setTag that return false for a wrong type instead of throwing.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    private boolean accepts(Tag tag) {
        if (tag.m_7060_() == TAG_END) {
            return false;
        }
        if (type == TAG_END) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    /** getElementType. */
    public byte m_7264_() {
        return type;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        // Clearing the type for a one-element list lets the lone element be replaced by a tag of
        // another type. Minecraft's ListTag keeps the type and throws in that case.
        if (list.size() == 1) {
            type = TAG_END;
        }
        if (!accepts(tag)) {
            if (list.size() == 1) {
                type = old.m_7060_();
            }
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        list.set(index, tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    /** getCompound: the compound at the index, or an empty one. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: the list at the index, or an empty one. */
    public ListTag m_128744_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    /** getInt. */
    public int m_128763_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag t ? t.m_7047_() : 0;
    }

    /** getDouble. */
    public double m_128772_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag t ? t.m_7061_() : 0;
    }

    /** getFloat. */
    public float m_128775_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag t ? t.m_7057_() : 0;
    }

    /** getString: the text of the tag at the index (a string tag's plain value), or "". */
    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) {
            return "";
        }
        Tag tag = list.get(index);
        return tag instanceof StringTag ? tag.m_7916_() : tag.toString();
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) {
            copy.add(tag.m_6426_());
        }
        return new ListTag(copy, type);
    }

    @Override
    public int m_263179_() {
        int size = 37 + 4 * list.size();
        for (Tag tag : list) {
            size += tag.m_263179_();
        }
        return size;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
