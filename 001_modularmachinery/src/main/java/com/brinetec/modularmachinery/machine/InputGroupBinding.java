/*
 * Records which hatch group a machine instance reads its inputs from: manual (no key, resolved),
 * tied to an isolated group's Key, or unresolved. group and scope turn the binding into a current
 * group number or a filtered HatchCollection, and save and load keep it under one compound tag in
 * the machine's NBT. load treats missing or inconsistent data as unresolved instead of throwing.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Persistent source identity for one machine instance's input hatches. */
public record InputGroupBinding(@Nullable InputGroupBinding.Key isolated, boolean resolved) {

    /**
     * Identifies an isolated group independently of its current group number, which
     * HatchCollection maps back through isolatedGroupNumber.
     */
    public record Key(UUID incarnation, int slot, ResourceLocation dimension, long position) {
        public Key {
            Objects.requireNonNull(incarnation);
            Objects.requireNonNull(dimension);
            // A negative slot throws here, which is why load checks the slot before building a
            // Key.
            if (slot < 0) {
                throw new IllegalArgumentException("Negative isolated input slot");
            }
        }
    }

    private static final String TAG = "inputGroupBinding";

    public static InputGroupBinding manual() {
        return new InputGroupBinding(null, true);
    }

    public static InputGroupBinding capture(HatchCollection ports, int group) {
        // If ports have no isolated key for group, the result is a manual binding.
        return new InputGroupBinding(ports.isolatedGroupKey(group), true);
    }

    public boolean available(HatchCollection ports) {
        // An isolated binding counts as available only while ports still map its key to a group
        // number.
        return resolved && (isolated == null || ports.isolatedGroupNumber(isolated) != null);
    }

    @Nullable
    public Integer group(HatchCollection ports, int manualGroup) {
        if (!resolved) {
            return null;
        }
        if (isolated == null) {
            // A manual group number that currently belongs to an isolated group is not used.
            return ports.isolatedGroupKey(manualGroup) == null ? manualGroup : null;
        }
        return ports.isolatedGroupNumber(isolated);
    }

    public HatchCollection scope(HatchCollection ports, int manualGroup) {
        Integer number = group(ports, manualGroup);
        // No group means an empty collection, so an unresolved or stale binding sees no inputs.
        return number == null ? HatchCollection.EMPTY : ports.withGroup(number);
    }

    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        // "kind" distinguishes the three states; the key fields follow only for isolated bindings.
        tag.m_128359_("kind", !resolved ? "unresolved" : isolated == null ? "manual" : "isolated");
        if (resolved && isolated != null) {
            tag.m_128362_("source", isolated.incarnation());
            tag.m_128405_("slot", isolated.slot());
            tag.m_128359_("dimension", isolated.dimension().toString());
            tag.m_128356_("position", isolated.position());
        }
        root.m_128365_(TAG, tag);
    }

    public static InputGroupBinding load(CompoundTag root, int oldGroup) {
        if (!root.m_128441_(TAG)) {
            // Without a stored binding the older group number decides, e.g. oldGroup 3 gives a
            // resolved manual binding and 70000 an unresolved one.
            return new InputGroupBinding(null, oldGroup < 65536);
        }
        if (!root.m_128425_(TAG, 10)) {
            return new InputGroupBinding(null, false);
        }
        CompoundTag tag = root.m_128469_(TAG);
        if (tag.m_128461_("kind").equals("manual")) {
            return manual();
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        // Any missing, mistyped, blank or negative field makes the binding unresolved rather than
        // failing the load.
        if (!tag.m_128461_("kind").equals("isolated") || !tag.m_128403_("source") || dimension == null
                || !tag.m_128425_("dimension", 8) || tag.m_128461_("dimension").isBlank()
                || !tag.m_128425_("slot", 3) || tag.m_128451_("slot") < 0
                || !tag.m_128425_("position", 4)) {
            return new InputGroupBinding(null, false);
        }
        return new InputGroupBinding(
                new Key(
                        tag.m_128342_("source"),
                        tag.m_128451_("slot"),
                        dimension,
                        tag.m_128454_("position")),
                true);
    }
}
