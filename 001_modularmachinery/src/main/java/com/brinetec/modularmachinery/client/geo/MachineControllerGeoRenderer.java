/*
 * Renders machine controllers as GeckoLib models and feeds the results into terrain hiding and
 * bloom. Each controller gets its own GeoControllerAnimatable, and each draw resolves a script
 * selection through ClientModelRegistry, falls back to the definition's model if that fails, and
 * reports success to WorldComponentHider. Bones choose custom render types, full light and a bloom
 * mask from the names along their ancestor chain. When the registry generation changes, the
 * animatables and the record of failed models are cleared.
 */
package com.brinetec.modularmachinery.client.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;
import com.mojang.math.Axis;
import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.client.MachineBloom;
import com.brinetec.modularmachinery.client.WorldComponentHider;
import com.brinetec.modularmachinery.machine.GeoModelSpec;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.script.ClientModelRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

public final class MachineControllerGeoRenderer extends GeoObjectRenderer<GeoControllerAnimatable>
        implements BlockEntityRenderer<MachineControllerBlockEntity> {
    /**
     * Weak keys let removed controllers drop their animatable without explicit cleanup.
     */
    private final Map<MachineControllerBlockEntity, GeoControllerAnimatable> animatables = new WeakHashMap<>();
    private long generation = -1;
    private boolean captureBloom;
    /**
     * Access-ordered and capped at 64, so the entry removed when full is the first in access
     * order.
     */
    private final Map<GeoModelSpec, Boolean> failedModels = new LinkedHashMap<>(16, 0.75f, true);

    public MachineControllerGeoRenderer() { super(new MachineControllerGeoModel()); }

    @Override
    public void m_6922_(MachineControllerBlockEntity controller, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        MachineDefinition definition = MachineRegistry.clientById(controller.machineId()).orElse(null);
        if (definition == null) {
            // Without a definition the controller reports a failed draw, which stops any hiding
            // for it.
            WorldComponentHider.modelRendered(controller, false);
            return;
        }
        var selection = ClientModelRegistry.resolve(controller, definition.geoModel());
        // A registry reload invalidates cached animatables and failures, since specs may now
        // resolve differently.
        if (generation != ClientModelRegistry.generation()) {
            animatables.clear();
            failedModels.clear();
            generation = ClientModelRegistry.generation();
        }
        if (selection.spec() == null) {
            WorldComponentHider.modelRendered(controller, false);
            return;
        }
        // Creates the animatable on a controller's first draw; later draws reuse it.
        GeoControllerAnimatable animatable = animatables.computeIfAbsent(controller, GeoControllerAnimatable::new);
        // Saved and restored in finally so a render nested inside this one cannot leave the flag
        // changed for the outer one.
        boolean previousCapture = captureBloom;
        Minecraft minecraft = Minecraft.m_91087_();
        // Only blocks drawn into the main buffer source of the current level may feed the bloom mask.
        captureBloom = controller.m_58904_() != null && controller.m_58904_() == minecraft.f_91073_
                && bufferSource == minecraft.m_91269_().m_110104_();
        boolean rendered;
        try {
            rendered = renderSelection(animatable, selection, poseStack, bufferSource, packedLight);
            // Retries with the definition's own model only when it differs from the selection that
            // just failed.
            if (!rendered && definition.geoModel() != null && !definition.geoModel().equals(selection.spec())) {
                rendered = renderSelection(animatable, new ClientModelRegistry.Selection("", definition.geoModel()),
                        poseStack, bufferSource, packedLight);
            }
        } finally {
            captureBloom = previousCapture;
        }
        // Hiding follows the final outcome, so a failure in both models shows the block's
        // components again.
        WorldComponentHider.modelRendered(controller, rendered);
    }

    private boolean renderSelection(GeoControllerAnimatable animatable, ClientModelRegistry.Selection selection,
                                    PoseStack callerPose, MultiBufferSource buffers, int light) {
        // Known-bad specs are skipped without retrying until the cache clears or evicts them.
        if (failedModels.containsKey(selection.spec())) return false;
        animatable.select(selection);
        var poseStack = new PoseStack();
        // Both matrices of the caller's top entry are copied into a fresh stack, so transforms
        // made during the GeckoLib render stay off the caller's stack.
        poseStack.m_85850_().m_252922_().set(callerPose.m_85850_().m_252922_());
        poseStack.m_85850_().m_252943_().set(callerPose.m_85850_().m_252943_());
        try {
            super.render(poseStack, animatable, buffers, null, null, light);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // Recording the failure keeps one broken model from throwing and logging on every
            // frame.
            failedModels.put(selection.spec(), Boolean.TRUE);
            if (failedModels.size() > 64) failedModels.remove(failedModels.keySet().iterator().next());
            ModularMachineryReborn.LOGGER.warn(
                    "Could not render client model {}; using definition model when available",
                    selection.spec().model(), exception);
            return false;
        }
    }

    @Override
    public void preRender(PoseStack poseStack, GeoControllerAnimatable animatable, BakedGeoModel model,
            MultiBufferSource buffers, VertexConsumer buffer, boolean partial, float ticks,
            int light, int overlay, float red, float green, float blue, float alpha) {
        // Overrides the parent without calling it, so this matrix capture and the scaling are
        // redone here before the block-specific transforms.
        this.objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        this.scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model,
                partial, ticks, light, overlay);
        // Centre the model on the block, slightly raised, and turn it with the controller.
        poseStack.m_252880_(0.5F, 0.01F, 0.5F);
        // Each rotation step is a quarter turn, e.g. 3 steps turns the model 270 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(animatable.controller().rotationSteps() * 90f));
    }

    @Override
    public void renderRecursively(PoseStack poseStack, GeoControllerAnimatable animatable, GeoBone bone,
            RenderType defaultType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean partial,
            float ticks, int light, int overlay, float red, float green, float blue, float alpha) {
        // The style is recomputed per bone from the whole chain, so children inherit their
        // parent's effects.
        var style = styleOf(bone);
        if (style.emissive() || style.transparent()) {
            // A styled bone gets its own render type, which GeckoLib then passes on to the bone's
            // children.
            defaultType = MachineModelRenderTypes.get(getTextureLocation(animatable), style);
            buffer = bufferSource.m_6299_(defaultType);
        } else {
            buffer = bufferSource.m_6299_(defaultType);
        }
        if (style.emissive()) {
            // Full block and sky light
            light = 15728880;
            // With partial false and captureBloom set, the bone is also written into the bloom
            // mask, so both buffers get the same vertices.
            if (captureBloom && !partial) {
                VertexConsumer mask = MachineBloom.capture(getTextureLocation(animatable));
                if (mask != null) buffer = VertexMultiConsumer.m_86168_(buffer, mask);
            }
        }
        super.renderRecursively(poseStack, animatable, bone, defaultType, bufferSource, buffer, partial,
                ticks, light, overlay, red, green, blue, alpha);
    }

    /** Effects are inherited from the names of the bone and all of its ancestors. */
    public static BoneRenderStyle styleOf(GeoBone bone) {
        var style = BoneRenderStyle.NORMAL;
        // Walks from the bone up to the root; since child only switches flags on, the walk order
        // does not affect the result.
        for (GeoBone current = bone; current != null; current = current.getParent()) style = style.child(current.getName());
        return style;
    }

    /**
     * The packed block position gives each controller its own GeckoLib instance state.
     */
    @Override public long getInstanceId(GeoControllerAnimatable animatable) { return animatable.controller().m_58899_().m_121878_(); }
}
