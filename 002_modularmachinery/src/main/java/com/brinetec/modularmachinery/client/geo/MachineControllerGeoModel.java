package com.brinetec.modularmachinery.client.geo;

import com.brinetec.modularmachinery.machine.GeoModelSpec;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Resolves the {@link GeoModelSpec} from the controller's current machine definition
 * into GeckoLib's model/texture/animation resource paths.
 *
 * <p>The animatable here is {@link GeoControllerAnimatable} — a lightweight wrapper that
 * remembers which block entity it belongs to so we can look up the machine definition at runtime.
 */
public final class MachineControllerGeoModel extends GeoModel<GeoControllerAnimatable> {

    @Override
    public ResourceLocation getModelResource(GeoControllerAnimatable animatable) {
        return spec(animatable).model();
    }

    @Override
    public ResourceLocation getTextureResource(GeoControllerAnimatable animatable) {
        return spec(animatable).texture();
    }

    @Override
    public ResourceLocation getAnimationResource(GeoControllerAnimatable animatable) {
        GeoModelSpec spec = spec(animatable);
        // The animation path may be null in the spec but is required here; a spec without one
        // fails on the first animation lookup.
        return Objects.requireNonNull(spec.animation(),
                () -> "geo-model.animation is not set for " + animatable.controller().machineId());
    }

    /**
     * Throws NullPointerException naming the machine id when no geo model resolves; the renderer
     * checks for one before rendering.
     */
    private static GeoModelSpec spec(GeoControllerAnimatable animatable) {
        return Objects.requireNonNull(animatable.spec(),
                () -> "no geo-model for " + animatable.controller().machineId());
    }
}
