/* Stand-in for GeckoLib's AnimationProcessor: holds the queued-animation record type. */
package software.bernie.geckolib.core.animation;

public final class AnimationProcessor {
    private AnimationProcessor() {
    }

    public record QueuedAnimation(Animation animation, Animation.LoopType loopType) {
    }
}
