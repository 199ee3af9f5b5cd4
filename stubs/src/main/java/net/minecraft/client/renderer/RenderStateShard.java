/* Stand-in for Minecraft's RenderStateShard: named pieces of render state with setup and clear actions. */
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setupState;
    private final Runnable clearState;

    /** NO_DEPTH_TEST. */
    protected static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    /** COLOR_DEPTH_WRITE. */
    protected static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    /** COLOR_WRITE. */
    protected static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    /** NO_LAYERING. */
    protected static final LayeringStateShard f_110117_ = new LayeringStateShard("no_layering", () -> { }, () -> { });
    /** POLYGON_OFFSET_LAYERING. */
    protected static final LayeringStateShard f_110118_ = new LayeringStateShard("polygon_offset_layering", () -> { }, () -> { });
    /** MAIN_TARGET. */
    protected static final OutputStateShard f_110123_ = new OutputStateShard("main_target", () -> { }, () -> { });
    /** TRANSLUCENT_TRANSPARENCY. */
    protected static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> { }, () -> { });
    /** NO_CULL. */
    protected static final CullStateShard f_110110_ = new CullStateShard(false);
    /** BLOCK_SHEET. */
    protected static final TextureStateShard f_110146_ = new TextureStateShard(new ResourceLocation("minecraft", "textures/atlas/blocks.png"), false, false);
    /** LIGHTMAP. */
    protected static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    /** NO_LIGHTMAP. */
    protected static final LightmapStateShard f_110153_ = new LightmapStateShard(false);
    /** OVERLAY. */
    protected static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    /** RENDERTYPE_ENTITY_TRANSLUCENT_SHADER. */
    protected static final ShaderStateShard f_173066_ = new ShaderStateShard("rendertype_entity_translucent");
    /** RENDERTYPE_TRANSLUCENT_SHADER. */
    protected static final ShaderStateShard f_173108_ = new ShaderStateShard("rendertype_translucent");
    /** RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER. */
    protected static final ShaderStateShard f_234323_ = new ShaderStateShard("rendertype_entity_translucent_emissive");

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.f_110133_ = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** setupRenderState. */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState. */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return f_110133_;
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * Takes a shader name, not the game's shader supplier, and sets no shader on setup.
         */
        public ShaderStateShard(String name) {
            super("shader[" + name + "]", () -> { }, () -> { });
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        /** cutoutTexture. */
        protected Optional<ResourceLocation> m_142706_() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        protected final boolean blur;
        protected final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> { }, () -> { });
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        protected Optional<ResourceLocation> m_142706_() {
            return texture;
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> { }, () -> { }, cull);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        /**
         * The function argument is dropped and setup does nothing, while the game's shard applies
         * that depth function.
         */
        public DepthTestStateShard(String name, int function) {
            super("depth_test[" + name + "]", () -> { }, () -> { });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        /**
         * Both flags are ignored here; the game's shard sets the color and depth write masks from
         * them.
         */
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> { }, () -> { });
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", () -> { }, () -> { }, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", () -> { }, () -> { }, overlay);
        }
    }
}
