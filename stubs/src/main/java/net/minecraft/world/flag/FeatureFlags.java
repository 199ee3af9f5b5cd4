/* Stand-in for Minecraft's FeatureFlags: the vanilla feature flags. */
package net.minecraft.world.flag;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public final class FeatureFlags {
    /** REGISTRY. */
    public static final FeatureFlagRegistry f_244280_ = new FeatureFlagRegistry(Set.of(
            new ResourceLocation("minecraft", "vanilla"), new ResourceLocation("minecraft", "bundle"),
            new ResourceLocation("minecraft", "update_1_20")));

    private FeatureFlags() {
    }
}
