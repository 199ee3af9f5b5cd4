/* Stand-in for Minecraft's FeatureFlagSet: a set of enabled feature flags. */
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<ResourceLocation> flags;

    FeatureFlagSet(Set<ResourceLocation> flags) {
        // Keeps a copied set of names. Minecraft's FeatureFlagSet holds a bit mask over a flag
        // universe.
        this.flags = Set.copyOf(flags);
    }

    /** of: the empty set. */
    public static FeatureFlagSet m_246902_() {
        return new FeatureFlagSet(Set.of());
    }

    /** contains. */
    public boolean contains(ResourceLocation flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + flags;
    }
}
