/*
 * One accepted block at a structure position, read from a descriptor string such as
 * "minecraft:furnace[facing=north,lit=false]{CookTime:0s}" or "#minecraft:logs". The block (or
 * block tag), the listed state properties and an optional SNBT compound make up the matcher; the
 * properties not listed may take any value. Blocks are looked up lazily, because definitions are
 * read before the block registry is filled; validate checks them once it is.
 */
package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonParseException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class BlockMatcher {
    private final ResourceLocation id;
    private final boolean tag;
    /** Property name to value name, in the written order. */
    private final Map<String, String> properties;
    @Nullable
    private final CompoundTag nbt;
    private final String descriptor;

    /** Resolved on first use once the block is registered; never reset, as blocks stay. */
    @Nullable
    private volatile Block block;
    @Nullable
    private volatile Map<Property<?>, Comparable<?>> resolved;

    private BlockMatcher(ResourceLocation id, boolean tag, Map<String, String> properties, @Nullable CompoundTag nbt) {
        this.id = id;
        this.tag = tag;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.nbt = nbt;
        StringBuilder text = new StringBuilder(tag ? "#" : "").append(id);
        if (!properties.isEmpty()) {
            text.append('[');
            properties.forEach((k, v) -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            text.append(']');
        }
        if (nbt != null) text.append(nbt);
        this.descriptor = text.toString();
    }

    /**
     * Reads "[#]namespace:path[name=value,...]{snbt}". A missing namespace means minecraft, as in
     * block ids everywhere. Throws JsonParseException on bad syntax.
     */
    public static BlockMatcher parse(String text) {
        if (text == null) throw new JsonParseException("A block descriptor must be a string");
        String raw = text.trim();
        boolean tag = raw.startsWith("#");
        if (tag) raw = raw.substring(1);
        int end = raw.length();
        int open = raw.indexOf('[');
        int brace = raw.indexOf('{');
        if (brace >= 0 && (open < 0 || brace < open)) open = -1;
        int idEnd = open >= 0 ? open : brace >= 0 ? brace : end;
        String idText = raw.substring(0, idEnd).trim();
        ResourceLocation id = idText.isEmpty() ? null : ResourceLocation.m_135820_(idText);
        if (id == null) throw new JsonParseException("'" + text + "' does not start with a valid block id");
        Map<String, String> properties = new LinkedHashMap<>();
        int rest = idEnd;
        if (open >= 0) {
            int close = raw.indexOf(']', open);
            if (close < 0) throw new JsonParseException("'" + text + "' opens '[' without closing it");
            String body = raw.substring(open + 1, close).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? "" : pair.substring(0, eq).trim();
                    String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
                    if (name.isEmpty() || value.isEmpty()) {
                        throw new JsonParseException("'" + text + "' has a state property '" + pair.trim()
                                + "' that is not name=value");
                    }
                    if (properties.put(name, value) != null) {
                        throw new JsonParseException("'" + text + "' names the state property '" + name + "' twice");
                    }
                }
            }
            rest = close + 1;
        }
        String tail = raw.substring(rest).trim();
        CompoundTag nbt = null;
        if (!tail.isEmpty()) {
            if (!tail.startsWith("{")) throw new JsonParseException("'" + text + "' has unexpected text '" + tail + "'");
            try {
                nbt = TagParser.m_129359_(tail);
            } catch (CommandSyntaxException | RuntimeException e) {
                throw new JsonParseException("'" + text + "' has invalid NBT: " + e.getMessage(), e);
            }
        }
        return new BlockMatcher(id, tag, properties, nbt);
    }

    /** The canonical descriptor text; parse(descriptor()) gives an equal matcher. */
    public String descriptor() {
        return descriptor;
    }

    public ResourceLocation id() {
        return id;
    }

    public boolean isTag() {
        return tag;
    }

    /** NBT the block entity at this position must contain, or null. */
    @Nullable
    public CompoundTag nbt() {
        return nbt == null ? null : nbt.m_6426_();
    }

    public boolean matches(BlockState state) {
        if (state == null) return false;
        Block owner = state.m_60734_();
        if (tag) {
            if (!(ForgeRegistries.BLOCKS instanceof ForgeRegistry<Block> registry)
                    || !registry.isInTag(TagKey.m_203882_(Registries.f_256747_, id), owner)) return false;
            // Properties of a tag matcher are compared by name, since the blocks differ.
            for (Map.Entry<String, String> wanted : properties.entrySet()) {
                Property<?> property = owner.m_49965_().m_61081_(wanted.getKey());
                if (property == null || !valueName(state, property).equals(wanted.getValue())) return false;
            }
            return true;
        }
        Block expected = block();
        if (expected == null || owner != expected) return false;
        Map<Property<?>, Comparable<?>> values = resolvedProperties();
        if (values == null) return false;
        for (Map.Entry<Property<?>, Comparable<?>> wanted : values.entrySet()) {
            if (!wanted.getValue().equals(state.m_61148_().get(wanted.getKey()))) return false;
        }
        return true;
    }

    /**
     * A state this matcher accepts: the block's default state with the listed properties set, the
     * first block of a tag, or air when the block is unknown.
     */
    public BlockState representativeState() {
        Block owner;
        if (tag) {
            List<Block> members = ForgeRegistries.BLOCKS instanceof ForgeRegistry<Block> registry
                    ? registry.tagValues(TagKey.m_203882_(Registries.f_256747_, id)) : List.of();
            owner = members.isEmpty() ? null : members.get(0);
        } else {
            owner = block();
        }
        if (owner == null) return Blocks.f_50016_.m_49966_();
        BlockState state = owner.m_49966_();
        for (Map.Entry<String, String> wanted : properties.entrySet()) {
            Property<?> property = owner.m_49965_().m_61081_(wanted.getKey());
            if (property != null) state = withValue(state, property, wanted.getValue());
        }
        return state;
    }

    /**
     * Checks that the block is registered and that every listed property exists on it with an
     * allowed value. Tags are not checked: they are bound later, with the data packs.
     */
    public void validate(Object where) {
        if (tag) return;
        Block owner = block();
        if (owner == null) throw new JsonParseException(where + ": unknown block '" + id + "'");
        for (Map.Entry<String, String> wanted : properties.entrySet()) {
            Property<?> property = owner.m_49965_().m_61081_(wanted.getKey());
            if (property == null) {
                throw new JsonParseException(where + ": block '" + id + "' has no state property '" + wanted.getKey() + "'");
            }
            if (property.m_6215_(wanted.getValue()).isEmpty()) {
                throw new JsonParseException(where + ": '" + wanted.getValue() + "' is not a value of property '"
                        + wanted.getKey() + "' of block '" + id + "'");
            }
        }
    }

    /**
     * The matcher for the structure turned one quarter counterclockwise, as (x, y, z) becomes
     * (z, y, -x): horizontal direction values turn with it and an x/z axis swaps.
     */
    public BlockMatcher rotateYCounterClockwise() {
        if (properties.isEmpty()) return this;
        Map<String, String> turned = new LinkedHashMap<>();
        boolean changed = false;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String value = entry.getValue();
            String next = switch (value) {
                case "north" -> "west";
                case "west" -> "south";
                case "south" -> "east";
                case "east" -> "north";
                case "x" -> entry.getKey().equals("axis") ? "z" : value;
                case "z" -> entry.getKey().equals("axis") ? "x" : value;
                default -> value;
            };
            changed |= !next.equals(value);
            turned.put(entry.getKey(), next);
        }
        return changed ? new BlockMatcher(id, tag, turned, nbt) : this;
    }

    @Nullable
    private Block block() {
        Block found = block;
        if (found == null && ForgeRegistries.BLOCKS.containsKey(id)) {
            found = ForgeRegistries.BLOCKS.getValue(id);
            block = found;
        }
        return found;
    }

    /** The listed properties as the block's own, or null when one is unknown or invalid. */
    @Nullable
    private Map<Property<?>, Comparable<?>> resolvedProperties() {
        Map<Property<?>, Comparable<?>> values = resolved;
        if (values != null) return values;
        Block owner = block();
        if (owner == null) return null;
        Map<Property<?>, Comparable<?>> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> wanted : properties.entrySet()) {
            Property<?> property = owner.m_49965_().m_61081_(wanted.getKey());
            if (property == null) return null;
            Optional<? extends Comparable<?>> value = property.m_6215_(wanted.getValue());
            if (value.isEmpty()) return null;
            out.put(property, value.get());
        }
        resolved = out;
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(BlockState state, Property property) {
        return property.m_6940_(state.m_61143_(property));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState withValue(BlockState state, Property property, String name) {
        Optional<Comparable> value = property.m_6215_(name);
        return value.isPresent() ? state.m_61124_(property, value.get()) : state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockMatcher other && descriptor.equals(other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(descriptor);
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
