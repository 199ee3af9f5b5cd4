/* Stand-in for GeckoLib's AnimationController: asks its handler each frame which RawAnimation to play. */
package software.bernie.geckolib.core.animation;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected double animationSpeed = 1;
    protected State animationState = State.STOPPED;
    @Nullable
    protected RawAnimation currentRawAnimation;
    @Nullable
    protected AnimationProcessor.QueuedAnimation currentAnimation;
    protected boolean needsAnimationReload;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public AnimationProcessor.QueuedAnimation getCurrentAnimation() {
        return currentAnimation;
    }

    @Nullable
    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public State getAnimationState() {
        return animationState;
    }

    public int getTransitionLength() {
        return transitionLength;
    }

    public AnimationController<T> setTransitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
        return this;
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
        currentAnimation = null;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        if (needsAnimationReload || !rawAnimation.equals(currentRawAnimation)) {
            RawAnimation.Stage first = rawAnimation.getAnimationStages().get(0);
            // GeckoLib builds this queue from the loaded animation file and stops when none is
            // found; here a length-0 entry is made from the first stage's name alone.
            currentAnimation = new AnimationProcessor.QueuedAnimation(
                    new Animation(first.animationName(), 0, first.loopType()), first.loopType());
            currentRawAnimation = rawAnimation;
            // GeckoLib sets TRANSITIONING here even when the transition length is zero.
            animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
            needsAnimationReload = false;
        } else if (animationState == State.TRANSITIONING) {
            animationState = State.RUNNING;
        }
    }

    /** Runs the handler for one frame; a STOP result stops the controller. */
    public PlayState process(AnimationState<T> state) {
        // Only the handler runs; GeckoLib's process also advances ticks and applies keyframes to
        // bones.
        PlayState result = stateHandler.handle(state.withController(this));
        if (result == PlayState.STOP) {
            stop();
        }
        return result;
    }

    public enum State {
        RUNNING,
        TRANSITIONING,
        PAUSED,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
