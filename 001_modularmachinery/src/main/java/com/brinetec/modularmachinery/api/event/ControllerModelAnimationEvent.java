/*
 * Posted on the Forge bus (client) once per animation frame of a controller's geo model. It shows
 * handlers what is playing now (the snapshot) and lets them replace the animation steps, the play
 * state, the transition length and the speed. It starts with one looping step, the animation the
 * model spec picked (idle or working); reset puts every changeable value back to that start.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class ControllerModelAnimationEvent extends MachineEvent {
    /** Play state that keeps the animation running. */
    public static final int PLAY_STATE_CONTINUE = 0;
    /** Play state that stops the animation controller for this frame. */
    public static final int PLAY_STATE_STOP = 1;

    /** One animation of the chain: played once, or looped (a looped step ends the chain in practice). */
    public record AnimationStep(String name, boolean loop) {
        public AnimationStep {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Animation name must not be empty");
            }
        }
    }

    /**
     * What the animation controller reported this frame. animationState: 0 running,
     * 1 transitioning, 2 stopped. currentAnimationName is null when nothing plays yet.
     */
    public record Snapshot(String currentModelName, @Nullable String currentAnimationName,
                           double animationTick, int animationState, float limbSwing, float limbSwingAmount,
                           float partialTick, boolean moving, double transitionLengthTicks,
                           double animationSpeed) {
    }

    private final Snapshot snapshot;
    @Nullable
    private final String defaultAnimation;

    private final List<AnimationStep> animations = new ArrayList<>();
    private int playState;
    private double transitionLengthTicks;
    private double animationSpeed;

    /** No-arg form for the event bus; it holds no controller and no snapshot values. */
    public ControllerModelAnimationEvent() {
        this.snapshot = new Snapshot("", null, 0, 2, 0, 0, 0, false, 0, 1);
        this.defaultAnimation = null;
        reset();
    }

    /**
     * defaultAnimation is the animation the model spec chose; null or blank starts with no steps,
     * which stops the controller unless a handler adds one.
     */
    public ControllerModelAnimationEvent(MachineControllerBlockEntity controller, Snapshot snapshot,
                                         @Nullable String defaultAnimation) {
        super(controller, controller.machineId());
        this.snapshot = snapshot;
        this.defaultAnimation = defaultAnimation == null || defaultAnimation.isBlank() ? null : defaultAnimation;
        reset();
    }

    /** An unmodifiable copy of the steps, in play order; later changes to the event don't show in it. */
    public List<AnimationStep> getAnimations() {
        return List.copyOf(animations);
    }

    /** Appends a looping step. */
    public void addAnimation(String name) {
        addAnimation(name, true);
    }

    public void addAnimation(String name, boolean loop) {
        animations.add(new AnimationStep(name, loop));
    }

    /** Replaces every step with one looping step. */
    public void setAnimation(String name) {
        setAnimation(name, true);
    }

    public void setAnimation(String name, boolean loop) {
        AnimationStep step = new AnimationStep(name, loop);
        animations.clear();
        animations.add(step);
    }

    /** Leaves no steps, so the controller stops unless a step is added again. */
    public void clearAnimations() {
        animations.clear();
    }

    public int getPlayState() {
        return playState;
    }

    /** 0 continues, 1 stops. */
    public void setPlayState(int state) {
        if (state != PLAY_STATE_CONTINUE && state != PLAY_STATE_STOP) {
            throw new IllegalArgumentException("Play state must be 0 (continue) or 1 (stop): " + state);
        }
        this.playState = state;
    }

    public double getTransitionLengthTicks() {
        return transitionLengthTicks;
    }

    /** Negative or non-finite lengths are refused; 0 switches without blending. */
    public void setTransitionLengthTicks(double ticks) {
        if (!Double.isFinite(ticks) || ticks < 0) {
            throw new IllegalArgumentException("Transition length must be a finite number >= 0: " + ticks);
        }
        this.transitionLengthTicks = ticks;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    /** Negative or non-finite speeds are refused; 0 freezes the animation. */
    public void setAnimationSpeed(double speed) {
        if (!Double.isFinite(speed) || speed < 0) {
            throw new IllegalArgumentException("Animation speed must be a finite number >= 0: " + speed);
        }
        this.animationSpeed = speed;
    }

    /** Drops every handler change: the default step, play state 0, snapshot transition and speed. */
    public void reset() {
        animations.clear();
        if (defaultAnimation != null) {
            animations.add(new AnimationStep(defaultAnimation, true));
        }
        playState = PLAY_STATE_CONTINUE;
        transitionLengthTicks = snapshot.transitionLengthTicks();
        animationSpeed = snapshot.animationSpeed();
    }

    public String getCurrentModelName() {
        return snapshot.currentModelName();
    }

    @Nullable
    public String getCurrentAnimationName() {
        return snapshot.currentAnimationName();
    }

    public double getAnimationTick() {
        return snapshot.animationTick();
    }

    public int getAnimationState() {
        return snapshot.animationState();
    }

    public float getLimbSwing() {
        return snapshot.limbSwing();
    }

    public float getLimbSwingAmount() {
        return snapshot.limbSwingAmount();
    }

    public float getPartialTick() {
        return snapshot.partialTick();
    }

    public boolean isMoving() {
        return snapshot.moving();
    }
}
