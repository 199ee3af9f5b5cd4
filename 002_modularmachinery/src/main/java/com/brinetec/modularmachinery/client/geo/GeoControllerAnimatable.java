package com.brinetec.modularmachinery.client.geo;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.GeoModelSpec;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Binds a {@link MachineControllerBlockEntity} to GeckoLib's animatable lifecycle. Instances are
 * created lazily by the renderer, one per block entity.
 *
 * <p>Animation selection uses the controller's working state:
 * <ul>
 *   <li>running → {@link GeoModelSpec#workingAnimation()} if set, else {@link GeoModelSpec#idleAnimation()};</li>
 *   <li>otherwise → {@link GeoModelSpec#idleAnimation()}.</li>
 * </ul>
 *
 * <p>Currently-selected animation is cached so we don't rebuild a {@link RawAnimation} every
 * frame. The {@code getTick} callback uses the level's game time.
 */
public final class GeoControllerAnimatable implements GeoAnimatable {

    private final MachineControllerBlockEntity controller;
    /**
     * One cache per animatable, and each block entity gets its own animatable, so animation state
     * is never shared between controllers.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Cached raw animation, keyed by its name resolved at the last frame. */
    private String lastAnimationName;
    /**
     * lastAnimationName and lastAnimation change together and both start null, so the first frame
     * always builds an animation.
     */
    private RawAnimation lastAnimation;

    public GeoControllerAnimatable(MachineControllerBlockEntity controller) {
        this.controller = controller;
    }

    public MachineControllerBlockEntity controller() {
        return controller;
    }

    /** The geo-model spec from the controller's current machine definition, or {@code null}. */
    public @javax.annotation.Nullable GeoModelSpec spec() {
        // Resolved on every call, so a controller that changes machine id picks up the new spec at
        // once; an unknown id gives null.
        return MachineRegistry.clientById(controller.machineId())
                .map(MachineDefinition::geoModel)
                .orElse(null);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Controller "main" blends over 5 ticks when the chosen animation changes, and stops when
        // there is no spec or no usable name.
        controllers.add(new AnimationController<>(this, "main", 5, state -> {
            GeoModelSpec spec = spec();
            if (spec == null) return PlayState.STOP;

            // The working animation is used only while the controller works and the spec names
            // one; otherwise idle is the fallback.
            String name = controller.isWorking() && spec.workingAnimation() != null
                    ? spec.workingAnimation()
                    : spec.idleAnimation();
            // With both names missing there is nothing to play.
            if (name == null) return PlayState.STOP;

            // Rebuilt only when the resolved name differs, such as idle to working, not on every
            // frame.
            if (!name.equals(lastAnimationName)) {
                lastAnimationName = name;
                lastAnimation = RawAnimation.begin().thenLoop(name);
            }
            return state.setAndContinue(lastAnimation);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * The level's game time, or 0 when the controller has no level.
     */
    @Override
    public double getTick(Object object) {
        return controller.m_58904_() == null ? 0F : (double) controller.m_58904_().m_46467_();
    }
}
