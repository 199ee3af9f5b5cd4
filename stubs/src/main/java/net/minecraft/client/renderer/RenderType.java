/* Stand-in for Minecraft's RenderType: a named vertex format and mode with its composite render state. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public abstract class RenderType extends RenderStateShard {
    /**
     * The composite states here set no shader, texture or lightmap shards, unlike the game's block
     * layers.
     */
    private static final RenderType SOLID = m_173215_("solid", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS,
            2097152, true, false, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType CUTOUT = m_173215_("cutout", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS,
            131072, true, false, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType TRANSLUCENT = m_173215_("translucent", DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS,
            2097152, true, true, CompositeState.m_110628_().m_110691_(true));
    private static final RenderType LINES = m_173215_("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES,
            256, false, false, CompositeState.m_110628_().m_110691_(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** solid. */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** cutout. */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    /** translucent. */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** lines. */
    public static RenderType m_110504_() {
        return LINES;
    }

    /** create. */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** format. */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode. */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** bufferSize. */
    public int m_110507_() {
        return bufferSize;
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // Setup and clear are empty and the state is only stored, so setting up this type
            // applies none of its shards; the game's composite type sets up each shard of its
            // state in turn.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }
    }

    public static final class CompositeState {
        final ShaderStateShard shader;
        final EmptyTextureStateShard texture;
        final TransparencyStateShard transparency;
        final DepthTestStateShard depthTest;
        final CullStateShard cull;
        final LightmapStateShard lightmap;
        final OverlayStateShard overlay;
        final LayeringStateShard layering;
        final OutputStateShard output;
        final WriteMaskStateShard writeMask;
        final boolean outline;

        private CompositeState(Builder b, boolean outline) {
            this.shader = b.shader;
            this.texture = b.texture;
            this.transparency = b.transparency;
            this.depthTest = b.depthTest;
            this.cull = b.cull;
            this.lightmap = b.lightmap;
            this.overlay = b.overlay;
            this.layering = b.layering;
            this.output = b.output;
            this.writeMask = b.writeMask;
            this.outline = outline;
        }

        /** builder. */
        public static Builder m_110628_() {
            return new Builder();
        }

        public static final class Builder {
            /**
             * Unset shards stay null here, whereas the game's builder starts each one at a default
             * shard.
             */
            private ShaderStateShard shader;
            private EmptyTextureStateShard texture;
            private TransparencyStateShard transparency;
            private DepthTestStateShard depthTest;
            private CullStateShard cull;
            private LightmapStateShard lightmap;
            private OverlayStateShard overlay;
            private LayeringStateShard layering;
            private OutputStateShard output;
            private WriteMaskStateShard writeMask;

            /** setShaderState. */
            public Builder m_173292_(ShaderStateShard value) { shader = value; return this; }
            /** setTextureState. */
            public Builder m_173290_(EmptyTextureStateShard value) { texture = value; return this; }
            /** setTransparencyState. */
            public Builder m_110685_(TransparencyStateShard value) { transparency = value; return this; }
            /** setDepthTestState. */
            public Builder m_110663_(DepthTestStateShard value) { depthTest = value; return this; }
            /** setCullState. */
            public Builder m_110661_(CullStateShard value) { cull = value; return this; }
            /** setLightmapState. */
            public Builder m_110671_(LightmapStateShard value) { lightmap = value; return this; }
            /** setOverlayState. */
            public Builder m_110677_(OverlayStateShard value) { overlay = value; return this; }
            /** setLayeringState. */
            public Builder m_110669_(LayeringStateShard value) { layering = value; return this; }
            /** setOutputState. */
            public Builder m_110675_(OutputStateShard value) { output = value; return this; }
            /** setWriteMaskState. */
            public Builder m_110687_(WriteMaskStateShard value) { writeMask = value; return this; }

            /** createCompositeState. */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
