/*
 * Drives GeckoLib animation for one machine controller, which is held weakly so a removed block
 * entity can be collected. Every animation frame it picks an idle or working animation from the
 * model spec, posts a ControllerModelAnimationEvent so listeners can replace the steps, speed,
 * transition or play state, and turns the result into a cached RawAnimation. select, called by the
 * renderer before each draw, swaps the model selection and forces a restart when it changes.
 */
package com.brinetec.modularmachinery.client.geo;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.api.event.ControllerModelAnimationEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.GeoModelSpec;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.script.ClientModelRegistry;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraftforge.common.MinecraftForge;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GeoControllerAnimatable implements GeoAnimatable {
    private final WeakReference<MachineControllerBlockEntity> controller;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Cache of the RawAnimation built from lastSteps; it is rebuilt only when the event returns
     * different steps.
     */
    private RawAnimation lastAnimation;
    private List<ControllerModelAnimationEvent.AnimationStep> lastSteps = List.of();
    private ClientModelRegistry.Selection selection;
    private boolean resetAnimation;
    /**
     * Round-trips through the event: the value a listener set is shown to it again in the next
     * snapshot.
     */
    private double transitionLength = 5;
    /**
     * Limits the failure warning to one per animatable so a broken listener does not flood the log
     * every frame.
     */
    private boolean reportedAnimationError;

    public GeoControllerAnimatable(MachineControllerBlockEntity controller) {
        this.controller = new WeakReference<>(controller);
    }

    /**
     * Throws once the controller has been collected, so callers must only use this while it is
     * being rendered.
     */
    public MachineControllerBlockEntity controller() { return Objects.requireNonNull(controller.get(), "Controller no longer exists"); }
    @Nullable public GeoModelSpec spec() {
        // A script selection takes priority over the definition's own geo model; without either
        // this is null.
        if (selection != null) return selection.spec();
        return MachineRegistry.clientById(controller().machineId()).map(MachineDefinition::geoModel).orElse(null);
    }
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Starts with a five-tick transition; animationState overwrites it from the event on each
        // call.
        controllers.add(new AnimationController<>(this, "main", 5, this::animationState));
    }

    public void select(ClientModelRegistry.Selection selection) {
        // An equal selection keeps the running animation; a different one clears the cache and
        // forces a reset on the next frame.
        if (!Objects.equals(this.selection, selection)) {
            resetAnimation = true;
            lastAnimation = null;
            lastSteps = List.of();
        }
        this.selection = selection;
    }

    public PlayState animationState(AnimationState<GeoControllerAnimatable> state) {
        GeoModelSpec spec = spec();
        // Unformed machines and specs without an animation file play nothing.
        if (spec == null || spec.animation() == null || !controller().isFormed()) return PlayState.STOP;
        // Falls back to the idle animation when the machine is not working or has no working
        // animation set.
        String name = controller().isWorking() && spec.workingAnimation() != null
                ? spec.workingAnimation() : spec.idleAnimation();
        var animationController = state.getController();
        var current = animationController.getCurrentAnimation();
        // 0 = running, 1 = transitioning, 2 = stopped
        int currentState = switch (animationController.getAnimationState()) {
            case RUNNING -> 0;
            case TRANSITIONING -> 1;
            default -> 2;
        };
        // An unnamed selection is reported by its model location.
        String modelName = selection == null || selection.name().isEmpty() ? spec.model().toString() : selection.name();
        ControllerModelAnimationEvent event = new ControllerModelAnimationEvent(controller(),
                new ControllerModelAnimationEvent.Snapshot(modelName, current == null ? null : current.animation().name(),
                        state.getAnimationTick(), currentState, state.getLimbSwing(), state.getLimbSwingAmount(),
                        state.getPartialTick(), state.isMoving(), transitionLength, animationController.getAnimationSpeed()),
                name);
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError exception) {
            if (!reportedAnimationError) {
                reportedAnimationError = true;
                ModularMachineryReborn.LOGGER.warn(
                        "Client animation callback failed for {}; using default animation", controller().machineId(), exception);
            }
            // After a failing listener the event is reset, so whatever the listeners had changed
            // is thrown away before it is applied.
            event.reset();
        }
        transitionLength = event.getTransitionLengthTicks();
        // The transition is truncated for GeckoLib, e.g. 7.9 ticks becomes 7.
        animationController.setTransitionLength((int) transitionLength);
        animationController.setAnimationSpeed(event.getAnimationSpeed());
        // A play state of 1 or an empty step list stops the controller.
        if (event.getPlayState() == 1 || event.getAnimations().isEmpty()) return PlayState.STOP;
        List<ControllerModelAnimationEvent.AnimationStep> steps = event.getAnimations();
        // The reset happens before the new animation is set, so a changed selection starts from
        // its first frame.
        if (resetAnimation) { animationController.forceAnimationReset(); resetAnimation = false; }
        // Keeps handing GeckoLib the same RawAnimation instance while the steps list stays equal.
        if (lastAnimation == null || !lastSteps.equals(steps)) {
            lastSteps = steps;
            lastAnimation = RawAnimation.begin();
            for (ControllerModelAnimationEvent.AnimationStep step : steps) {
                // Steps chain in order, each either looping or playing once.
                lastAnimation = step.loop() ? lastAnimation.thenLoop(step.name()) : lastAnimation.thenPlay(step.name());
            }
        }
        return state.setAndContinue(lastAnimation);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    @Override public double getTick(Object object) {
        MachineControllerBlockEntity controller = this.controller.get();
        // Animation time follows the controller level's m_46467_ value, falling back to 0 once the
        // controller or its level is gone.
        return controller == null || controller.m_58904_() == null ? 0 : controller.m_58904_().m_46467_();
    }
}
