/* Stand-in for GeckoLib's GeoObjectRenderer: runs an animatable's controllers and walks its model's bones (draws nothing). */
package software.bernie.geckolib.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class GeoObjectRenderer<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, RenderType> DEFAULT_TYPES = new ConcurrentHashMap<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f objectRenderTranslations = new Matrix4f();
    protected Matrix4f modelRenderTranslations = new Matrix4f();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public T getAnimatable() {
        return animatable;
    }

    public long getInstanceId(T animatable) {
        return animatable.hashCode();
    }

    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    /** The render type a model is drawn with when the caller gives none: GeckoLib's entityCutoutNoCull of the texture. */
    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource,
            float partialTick) {
        return DEFAULT_TYPES.computeIfAbsent(texture, t -> RenderType.m_173215_("entity_cutout_no_cull",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false, RenderType.CompositeState.m_110628_()
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false)).m_110691_(true)));
    }

    public void render(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, @Nullable RenderType renderType,
            @Nullable VertexConsumer buffer, int packedLight) {
        this.animatable = animatable;
        // Fixed at 0 in this stub; GeckoLib reads the partial tick from the game's frame timing.
        float partialTick = 0;
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(animatable));
        if (renderType == null) {
            renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        }
        if (buffer == null) {
            buffer = bufferSource.m_6299_(renderType);
        }
        preRender(poseStack, animatable, bakedModel, bufferSource, buffer, false, partialTick, packedLight, 0, 1, 1, 1, 1);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(getInstanceId(animatable));
        double tick = animatable.getTick(animatable);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            // GeckoLib runs controllers through the model's animation handling; here each gets a
            // fresh state with zero limb swing and no movement.
            AnimationState<T> state = new AnimationState<>(animatable, 0, 0, partialTick, false);
            state.animationTick = tick;
            controller.process(state);
        }
        for (GeoBone bone : bakedModel.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, false, partialTick,
                    packedLight, 0, 1, 1, 1, 1);
        }
    }

    /**
     * Empty here; GeckoLib's object renderer stores the pose, scales the model and centres it in
     * the block.
     */
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
    }

    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Stub-only: GeckoLib hides just the bone's own cubes and lets children follow their own
        // flag, while this skips the whole subtree.
        if (bone.isHidden()) {
            return;
        }
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, T animatable,
            BakedGeoModel model, boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
    }
}
