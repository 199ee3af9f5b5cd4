/*
 * Builds and caches GeckoLib render types for bones with emissive or transparent styles, one per
 * texture and style pair. Extending RenderType lets its state shards and factory be used by simple
 * name.
 */
package com.brinetec.modularmachinery.client.geo;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class MachineModelRenderTypes extends RenderType {
    private record Key(ResourceLocation texture, BoneRenderStyle style) {}
    /**
     * Grows with every texture and style pair requested; clear empties it.
     */
    private static final Map<Key, RenderType> TYPES = new HashMap<>();
    private MachineModelRenderTypes() {
        super("machine_model", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    public static RenderType get(ResourceLocation texture, BoneRenderStyle style) {
        // Emissive switches three shard choices and transparent one, plus the factory's second
        // boolean; the style's record text goes into the type name.
        return TYPES.computeIfAbsent(new Key(texture, style), key -> m_173215_("machine_model_" + style,
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, style.transparent(),
                RenderType.CompositeState.m_110628_()
                        .m_173292_(style.emissive() ? f_234323_ : f_173066_)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110671_(style.emissive() ? f_110153_ : f_110152_)
                        .m_110677_(f_110154_)
                        .m_110669_(style.emissive() ? f_110118_ : f_110117_)
                        .m_110687_(style.transparent() ? f_110115_ : f_110114_)
                        .m_110691_(false)));
    }

    public static void clear() { TYPES.clear(); }
}
