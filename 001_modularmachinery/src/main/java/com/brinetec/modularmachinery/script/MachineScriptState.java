/*
 * Holds the script-controlled state of one machine: a free-form compound tag, a status text, named
 * recipe modifiers split into per-craft and persistent groups, and named core threads with their
 * recipe lists. Scripts write through the setters, add/remove and coreThread; the machine reads
 * the combined modifier chain from modifiers() and the thread specs from coreThreads(). save
 * writes all five parts under fixed keys, and load rebuilds them, replacing the modifier and
 * thread maps rather than merging into them. isEmpty is true only when every one of the five parts
 * is empty.
 */
package com.brinetec.modularmachinery.script;

import com.brinetec.modularmachinery.factory.FactoryThreadModel;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

public final class MachineScriptState {
    private CompoundTag data = new CompoundTag();
    /**
     * Per-craft modifiers, emptied by clearCraft; insertion order decides where each appears in
     * the chain built by modifiers().
     */
    private final Map<String, RecipeModifiers> modifiers = new LinkedHashMap<>();
    /**
     * Persistent modifiers, kept by clearCraft; they share one name space with the per-craft map
     * because add and remove always touch both.
     */
    private final Map<String, RecipeModifiers> permanent = new LinkedHashMap<>();
    /**
     * Never null, because the setter maps null to an empty string, so isEmpty and save can use it
     * directly.
     */
    private String status = "";
    private final Map<String, List<ResourceLocation>> coreThreads = new LinkedHashMap<>();

    public void coreThread(String name, List<ResourceLocation> recipes) {
        if (name == null || name.isBlank()) { throw new IllegalArgumentException("Core thread name must not be blank"); }
        // Re-registering an existing name replaces its recipes but keeps the name's original
        // position in the map; List.copyOf throws on a null list or null elements.
        coreThreads.put(name, List.copyOf(recipes));
    }

    public void removeCoreThread(String name) { coreThreads.remove(name); }

    /**
     * Builds a fresh unmodifiable list in registration order on every call.
     */
    public List<FactoryThreadModel.CoreThreadSpec> coreThreads() {
        return coreThreads.entrySet().stream()
                .map(entry -> new FactoryThreadModel.CoreThreadSpec(entry.getKey(), entry.getValue()))
                .toList();
    }

    public CompoundTag data() { return data; }
    public void data(CompoundTag data) { this.data = data.m_6426_(); }
    public String status() { return status; }
    public void status(String text) { this.status = text == null ? "" : text; }

    public void add(String name, RecipeModifier modifier, boolean persistent) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Modifier name must not be blank");
        }
        // Clearing the name from both maps first means a name lives in only one group, so add("x",
        // m, false) followed by add("x", m, true) leaves x only in permanent, now at the end of
        // its order.
        modifiers.remove(name);
        permanent.remove(name);
        (persistent ? permanent : modifiers).put(name, RecipeModifiers.of(List.of(modifier)));
    }

    public boolean has(String name) {
        return modifiers.containsKey(name) || permanent.containsKey(name);
    }

    public void remove(String name) {
        modifiers.remove(name);
        permanent.remove(name);
    }

    /**
     * Only the per-craft group is emptied; persistent modifiers, data, status and threads stay.
     */
    public void clearCraft() { modifiers.clear(); }

    public boolean isEmpty() {
        return data.m_128456_() && modifiers.isEmpty() && permanent.isEmpty() && status.isEmpty()
                && coreThreads.isEmpty();
    }

    /**
     * Chains persistent modifiers first, then per-craft ones, each in insertion order: permanent
     * {a} and modifiers {b} give EMPTY.andThen(a).andThen(b); with both maps empty the result is
     * EMPTY.
     */
    public RecipeModifiers modifiers() {
        RecipeModifiers all = RecipeModifiers.EMPTY;
        for (RecipeModifiers value : permanent.values()) all = all.andThen(value);
        for (RecipeModifiers value : modifiers.values()) all = all.andThen(value);
        return all;
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.m_128365_("data", data.m_6426_());
        out.m_128359_("status", status);
        out.m_128365_("modifiers", saveMap(modifiers));
        out.m_128365_("permanent", saveMap(permanent));
        CompoundTag threads = new CompoundTag();
        coreThreads.forEach((name, recipes) -> {
            ListTag ids = new ListTag();
            // Each recipe id is stored in its string form so load can parse it back into a
            // ResourceLocation.
            recipes.forEach(id -> ids.add(StringTag.m_129297_(id.toString())));
            threads.m_128365_(name, ids);
        });
        out.m_128365_("coreThreads", threads);
        return out;
    }

    private static CompoundTag saveMap(Map<String, RecipeModifiers> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach((key, value) -> tag.m_128365_(key, value.save()));
        return tag;
    }

    public void load(CompoundTag tag) {
        data = tag.m_128469_("data").m_6426_();
        status = tag.m_128461_("status");
        loadMap(modifiers, tag.m_128469_("modifiers"));
        loadMap(permanent, tag.m_128469_("permanent"));
        // Clearing first keeps threads that are absent from the tag from surviving; coreThread
        // re-checks names, so a blank name in the tag throws IllegalArgumentException.
        coreThreads.clear();
        CompoundTag threads = tag.m_128469_("coreThreads");
        for (String name : threads.m_128431_()) {
            // 8 is the NBT string tag type
            ListTag ids = threads.m_128437_(name, 8);
            ArrayList<ResourceLocation> recipes = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                ResourceLocation id = ResourceLocation.m_135820_(ids.m_128778_(i));
                // Null parse results are dropped, so a thread can come back with fewer recipes
                // than were saved.
                if (id != null) recipes.add(id);
            }
            coreThread(name, recipes);
        }
    }

    private static void loadMap(Map<String, RecipeModifiers> values, CompoundTag tag) {
        // Clearing here makes load replace the map, so a modifier missing from the tag is gone
        // afterwards.
        values.clear();
        for (String key : tag.m_128431_()) {
            // 10 is the NBT compound tag type
            values.put(key, RecipeModifiers.load(tag.m_128437_(key, 10)));
        }
    }
}
