/* Stand-in for Minecraft's FeatureFlagRegistry: the known feature flags. */
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public final class FeatureFlagRegistry {
    private final FeatureFlagSet all;

    FeatureFlagRegistry(Set<ResourceLocation> flags) {
        this.all = new FeatureFlagSet(flags);
    }

    /** allFlags. */
    public FeatureFlagSet m_247355_() {
        return all;
    }
}
