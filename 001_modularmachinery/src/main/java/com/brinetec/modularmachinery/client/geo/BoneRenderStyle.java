/*
 * Carries the two bone effect flags down a GeckoLib bone chain.
 */
package com.brinetec.modularmachinery.client.geo;

/** Emissive and transparency are inherited by descendants from named Bedrock bones. */
public record BoneRenderStyle(boolean emissive, boolean transparent) {
    public static final BoneRenderStyle NORMAL = new BoneRenderStyle(false, false);

    public BoneRenderStyle child(String name) {
        // Flags only ever switch on; "emissive_transparent" or "bloom_transparent" set both, since
        // they also start with an emissive prefix.
        return new BoneRenderStyle(
                emissive || name.startsWith("emissive") || name.startsWith("bloom"),
                transparent || name.startsWith("transparent") || name.startsWith("emissive_transparent")
                        || name.startsWith("bloom_transparent"));
    }
}
