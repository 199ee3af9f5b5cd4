package com.brinetec.modularmachinery.client.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

/**
 * Renders a {@link MachineControllerBlockEntity} using GeckoLib's geo-model pipeline.
 *
 * <p>The renderer lazily creates one {@link GeoControllerAnimatable} per block entity (used by
 * GeckoLib's animation cache) and forwards frame rendering to {@link GeoObjectRenderer#render}.
 * The {@link Map} is keyed weakly by the block entity and holds the animatable through a
 * {@link WeakReference}; a collected animatable is recreated on the next frame.
 */
public final class MachineControllerGeoRenderer
        extends GeoObjectRenderer<GeoControllerAnimatable>
        implements BlockEntityRenderer<MachineControllerBlockEntity> {

    /**
     * Weak keys let block entities that are no longer used drop out of the map. The weakly held
     * value means a lookup can return an empty reference.
     */
    private final Map<MachineControllerBlockEntity, WeakReference<GeoControllerAnimatable>> animatables
            = new WeakHashMap<>();

    /**
     * One model serves every controller and resolves resource paths per animatable at render time.
     */
    public MachineControllerGeoRenderer() {
        super(new MachineControllerGeoModel());
    }

    @Override
    public void m_6922_(MachineControllerBlockEntity controller, float partialTick,
                            PoseStack poseStack, MultiBufferSource bufferSource,
                            int packedLight, int packedOverlay) {
        MachineDefinition definition = MachineRegistry.clientById(controller.machineId()).orElse(null);
        if (definition == null || definition.geoModel() == null) {
            // Only machines with a geo-model are drawn here.
            return;
        }

        // computeIfAbsent keeps an existing reference even after its animatable was collected, so
        // get() can return null here.
        GeoControllerAnimatable animatable = animatables.computeIfAbsent(
                controller,
                key -> new WeakReference<>(new GeoControllerAnimatable(key))).get();
        // Recreate the animatable and replace the cleared reference.
        if (animatable == null) {
            animatable = new GeoControllerAnimatable(controller);
            animatables.put(controller, new WeakReference<>(animatable));
        }

        // The call in finally undoes this one, so an exception from render still leaves the pose
        // stack balanced.
        poseStack.m_85836_();
        try {
            super.render(poseStack, animatable, bufferSource, null, null, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }

    @Override
    public void preRender(PoseStack poseStack, GeoControllerAnimatable animatable,
                          BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Snapshot the pose matrix before scaling and translation, so objectRenderTranslations
        // holds the unscaled block transform.
        objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        // The model is scaled first, then centred on the block at 0.5, 0.01, 0.5, then rotated by
        // rotationSteps × 90 degrees. For example, 3 steps gives 270.
        scaleModelForRender(scaleWidth, scaleHeight, poseStack, animatable, model, isReRender, partialTick,
                packedLight, packedOverlay);

        // Centre the model on the block footprint, lifted slightly off the floor.
        poseStack.m_252880_(0.5F, 0.01F, 0.5F);

        // Apply controller facing rotation.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(
                animatable.controller().rotationSteps() * 90F));
    }

    @Override
    public long getInstanceId(GeoControllerAnimatable animatable) {
        // One cache instance per block position.
        return animatable.controller().m_58899_().m_121878_();
    }
}
